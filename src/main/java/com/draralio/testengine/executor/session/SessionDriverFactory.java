/*
 * Opens a driver-backed SessionRunner for an environment. It registers the environment with
 * TestDeviceRunner and asks DriverManager to set up an environment-session driver. It then reads
 * that driver back from DriverManager and wraps it with the session id, timeout and the Appium and
 * WinAppDriver URLs. The driver comes back through a separate no-argument static call, so setup
 * must come before retrieval.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.constants.DriverSessionType;
import com.draralio.testengine.drivers.DriverManager;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.runners.TestDeviceRunner;
import com.draralio.testengine.session.SessionRunner;

import org.openqa.selenium.remote.RemoteWebDriver;

public final class SessionDriverFactory {

    /**
     * Static entry point only; no instances.
     */
    private SessionDriverFactory() {
    }

    public static SessionRunner open(EnvironmentEntity environment, String sessionId, String attoUrl, long timeoutMillis) throws Exception {
        TestDeviceRunner.setRunnerEnvironmentEntity(environment);
        ApplicationType applicationType = environment.getApplicationType();
        Platform platform = environment.getEnvSettings().getOs();
        Long environmentResultId = environment.getEnvironmentResultId();

        // The return value is ignored; the call is made so the following getRemoteWebDriver has a
        // driver to return.
        DriverManager.getDriverManager(applicationType, platform, environmentResultId, DriverSessionType.ENVIRONMENT_SESSION);

        RemoteWebDriver driver = DriverManager.getRemoteWebDriver();
        // Fails fast with the session id instead of building a runner around a null driver.
        if (driver == null) {
            throw new IllegalStateException("session driver was not created for session " + sessionId);
        }

        String appiumUrl = environment.getEnvSettings().getAppiumUrl();
        String winAppDriverUrl = environment.getEnvSettings().getWinAppDriverUrl();
        return new SessionRunner(sessionId, platform, driver, attoUrl, timeoutMillis, appiumUrl, winAppDriverUrl);
    }
}
