/*
 * Replaces the debug-session hook of DriverSessionsService for the executor. It stores the started
 * driver in DebuggerStateService and then reports the session id through a
 * MobileInspectionNotifier. The notifier is built from the injected HTTP client, the session
 * request and the cloud server URL from TestEngineConfig.
 */
package com.draralio.testengine.executor.config;

import com.draralio.testengine.TestEngineConfig;
import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.executor.session.MobileInspectionNotifier;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.service.DriverSessionsService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Executor override of {@link DriverSessionsService}: stores the driver for the debugger and
 * reports the started session through {@link MobileInspectionNotifier}.
 */
public class ExecutorDriverSessionsService extends DriverSessionsService {

  private final HttpClient httpClient;

  public ExecutorDriverSessionsService(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public void createDebugSession(RemoteWebDriver remoteWebDriver,
      DriverSessionRequest driverSessionRequest) {
    // Runs before any null check, so a null driver is also stored in the debugger state.
    DebuggerStateService.setRemoteWebDriver(remoteWebDriver);
    // A null driver or a driver without a session id gives a null id; the notifier is still called
    // with it.
    String sessionId = remoteWebDriver != null && remoteWebDriver.getSessionId() != null
        ? remoteWebDriver.getSessionId().toString() : null;
    String cloudServerUrl = TestEngineConfig.getInstance().getCloudServerUrl();
    MobileInspectionNotifier
        .forDriverSession(httpClient, driverSessionRequest, cloudServerUrl)
        .started(sessionId);
  }
}
