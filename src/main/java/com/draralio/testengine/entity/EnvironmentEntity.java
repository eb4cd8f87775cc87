/*
 * Plain setter-filled bean for one environment run, read by TestDeviceRunner and DriverManager.
 */
package com.draralio.testengine.entity;

import java.util.List;

/** The environment a run or session works on: what to open, where, and which test cases to run. */
public class EnvironmentEntity {
    /**
     * Turned into text as the tenant argument of every debugging call; a null id becomes the
     * string null.
     */
    private Long tenantId;
    /**
     * Passed to DriverManager, which logs it with the driver it opens.
     */
    private Long environmentResultId;
    /**
     * Chooses the driver kind. Any value other than WEB_APPLICATION also makes the runner use
     * Appium locators.
     */
    private ApplicationType applicationType;
    /**
     * When true, the runner creates a debug session after each driver it opens and passes every
     * step through the debugger gate.
     */
    private boolean debugMode;
    private EnvironmentSettings envSettings;
    /**
     * DriverManager reads capabilities from this request; the runner builds URLs from the request
     * passed to its constructor.
     */
    private DriverSessionRequest driverSessionRequest;
    /**
     * A null list runs no test cases.
     */
    private List<TestCaseEntity> testCases;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getEnvironmentResultId() {
        return environmentResultId;
    }

    public void setEnvironmentResultId(Long environmentResultId) {
        this.environmentResultId = environmentResultId;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public EnvironmentSettings getEnvSettings() {
        return envSettings;
    }

    public void setEnvSettings(EnvironmentSettings envSettings) {
        this.envSettings = envSettings;
    }

    public DriverSessionRequest getDriverSessionRequest() {
        return driverSessionRequest;
    }

    public void setDriverSessionRequest(DriverSessionRequest driverSessionRequest) {
        this.driverSessionRequest = driverSessionRequest;
    }

    public List<TestCaseEntity> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCaseEntity> testCases) {
        this.testCases = testCases;
    }
}
