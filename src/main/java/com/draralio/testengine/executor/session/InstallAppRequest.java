/*
 * Mutable two-field request bean for installing an app; both values start null and setters store
 * them unvalidated, so callers must check for missing fields.
 */
package com.draralio.testengine.executor.session;

/**
 * App-install request body (appPath, executionLab).
 */
public class InstallAppRequest {
    private String appPath;
    private String executionLab;

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getExecutionLab() {
        return executionLab;
    }

    public void setExecutionLab(String executionLab) {
        this.executionLab = executionLab;
    }
}
