package com.draralio.testengine.service;

import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

import org.openqa.selenium.remote.RemoteWebDriver;

/** Driver sessions of the engine; a debug run hands its driver here so the debugger can reach it. */
public class DriverSessionsService {

    /**
     * Only the driver is kept. A later call replaces the stored one, and cleanup drops it.
     */
    public void createDebugSession(RemoteWebDriver remoteWebDriver, DriverSessionRequest driverSessionRequest) {
        DebuggerStateService.setRemoteWebDriver(remoteWebDriver);
    }
}
