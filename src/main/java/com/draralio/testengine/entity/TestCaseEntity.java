package com.draralio.testengine.entity;

import java.util.List;

/** A test case of the environment, with the result id its step and case results are posted under. */
public class TestCaseEntity {
    /**
     * Path segment of the step and test case result URLs, and the key of the debugging status.
     */
    private Long testCaseResultId;
    /**
     * A null list runs as an empty case, which is still reported as SUCCESS.
     */
    private List<TestStepEntity> testSteps;

    public Long getTestCaseResultId() {
        return testCaseResultId;
    }

    public void setTestCaseResultId(Long testCaseResultId) {
        this.testCaseResultId = testCaseResultId;
    }

    public List<TestStepEntity> getTestSteps() {
        return testSteps;
    }

    public void setTestSteps(List<TestStepEntity> testSteps) {
        this.testSteps = testSteps;
    }
}
