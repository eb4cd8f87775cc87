/*
 * One step of a test case, as TestDeviceRunner performs it.
 */
package com.draralio.testengine.entity;

/** One step: an action (navigate, click, type, verify_text) on a located element with test data. */
public class TestStepEntity {
    /**
     * Key for debug points, the current-step record and the step result post.
     */
    private Long id;
    /**
     * Matched exactly and case-sensitively; null or any other value fails the step as an unknown
     * action.
     */
    private String action;
    /**
     * Mapped by name onto FindByType. A null value fails click, type and verify_text.
     */
    private LocatorType locatorType;
    private String locatorValue;
    /**
     * The URL for navigate, the text for type, and the expected text for verify_text.
     */
    private String testData;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public LocatorType getLocatorType() {
        return locatorType;
    }

    public void setLocatorType(LocatorType locatorType) {
        this.locatorType = locatorType;
    }

    public String getLocatorValue() {
        return locatorValue;
    }

    public void setLocatorValue(String locatorValue) {
        this.locatorValue = locatorValue;
    }

    public String getTestData() {
        return testData;
    }

    public void setTestData(String testData) {
        this.testData = testData;
    }
}
