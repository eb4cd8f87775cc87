package com.draralio.testengine.entity;

import java.util.List;

/** A test case of the environment, with the result id its step and case results are posted under. */
public class TestCaseEntity {
    private Long id;
    private Long testCaseResultId;
    private String name;
    private List<TestStepEntity> testSteps;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTestCaseResultId() {
        return testCaseResultId;
    }

    public void setTestCaseResultId(Long testCaseResultId) {
        this.testCaseResultId = testCaseResultId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestStepEntity> getTestSteps() {
        return testSteps;
    }

    public void setTestSteps(List<TestStepEntity> testSteps) {
        this.testSteps = testSteps;
    }
}
