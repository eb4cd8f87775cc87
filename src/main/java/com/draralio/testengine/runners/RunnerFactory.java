/*
 * Static factory that builds a TestDeviceRunner from its five inputs without running it; the
 * caller then calls run.
 */
package com.draralio.testengine.runners;

import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.service.DriverSessionsService;

import org.springframework.context.ApplicationContext;

/** Builds the runner for an environment. */
public final class RunnerFactory {

    private RunnerFactory() {
    }

    public static TestDeviceRunner createTestDeviceRunner(EnvironmentEntity environment, HttpClient httpClient,
                                                          DriverSessionRequest driverSessionRequest,
                                                          DriverSessionsService driverSessionsService,
                                                          ApplicationContext context) {
        // The runner looks up MobileDebuggingService in the context during construction, so the
        // context must hold that bean.
        return new TestDeviceRunner(environment, httpClient, driverSessionRequest, driverSessionsService, context);
    }
}
