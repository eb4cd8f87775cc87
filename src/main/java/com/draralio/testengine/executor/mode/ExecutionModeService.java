/*
 * Runs one test execution from a payload file and turns the outcome into a process exit code.
 * execute loads the payload and sets up the shared test engine config; runExecution then boots a
 * Spring context, starts the upload pools and, for debug runs that have a TLS cert and key, a
 * debugger gRPC server, before runOnce builds and runs one device runner. A finally block stops
 * the debugger server and drains the upload pools whether the run returns or throws. Any
 * exception, from booting through cleanup, becomes EXIT_RUN_FAILED.
 */
package com.draralio.testengine.executor.mode;

import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.EnvironmentSettings;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.executor.config.ExecutorContext;
import com.draralio.testengine.executor.payload.ExecutorRequest;
import com.draralio.testengine.executor.server.ExecutorDebuggerServer;
import com.draralio.testengine.executor.session.DebugSessionActionsSource;
import com.draralio.testengine.executor.session.ExecutorDeviceSessionsService;
import com.draralio.testengine.executor.session.SessionActionsService;
import com.draralio.testengine.executor.support.ExecutorConstants;
import com.draralio.testengine.executor.support.ExecutorUploadPools;
import com.draralio.testengine.executor.support.ExecutorUtilityService;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.runners.RunnerFactory;
import com.draralio.testengine.runners.TestDeviceRunner;
import com.draralio.testengine.service.DriverSessionsService;
import com.draralio.testengine.service.debugger.MobileDebuggingService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventRetrievalService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** {@code execution} mode: boot, optional debugger server and announcement, upload pools, one run. */
public final class ExecutionModeService {

    /**
     * loadPayload reports its own error and yields null, which becomes EXIT_BAD_CONFIG; otherwise
     * the config is set from the environment before runExecution boots the context.
     */
    public int execute(String payloadPath) {
        ExecutorRequest payload = ExecutorModeSupport.loadPayload(payloadPath);
        if (payload == null) {
            return ExecutorConstants.EXIT_BAD_CONFIG;
        }
        ExecutorModeSupport.initTestEngineConfig(payload.environment());
        return runExecution(payload);
    }

    private int runExecution(ExecutorRequest payload) {
        EnvironmentEntity environment = payload.environment();
        // The inner finally runs before try-with-resources closes the context, so the debugger
        // stop and the pool drain happen while the context is still open.
        try (AnnotationConfigApplicationContext context = ExecutorContext.boot()) {
            ExecutorUploadPools.start();
            // The pools are started before the debugger, so a debugger failure still leaves them
            // running for the drain in the finally block.
            ExecutorDebuggerServer debuggerServer = maybeStartDebugger(context, payload);
            try {
                runOnce(context, environment);
                return ExecutorConstants.EXIT_OK;
            } finally {
                if (debuggerServer != null) {
                    debuggerServer.stop();
                }
                ExecutorUploadPools.drain();
            }
        } catch (Exception e) {
            System.err.println("test-engine executor: run failed: " + e.getMessage());
            return ExecutorConstants.EXIT_RUN_FAILED;
        }
    }

    private void runOnce(AnnotationConfigApplicationContext context,
                         EnvironmentEntity environment) throws Exception {
        HttpClient httpClient = context.getBean(HttpClient.class);
        // The client is given the context before the runner that receives it is created.
        httpClient.setApplicationContext(context);
        DriverSessionsService driverSessionsService = context.getBean(DriverSessionsService.class);
        // RunnerFactory picks the runner from the environment; the environment's own driver
        // session request is passed alongside it.
        TestDeviceRunner runner = RunnerFactory.createTestDeviceRunner(
                environment, httpClient, environment.getDriverSessionRequest(), driverSessionsService, context);
        runner.run();
    }

    private ExecutorDebuggerServer maybeStartDebugger(AnnotationConfigApplicationContext context,
                                                      ExecutorRequest payload) {
        // Non-debug runs get a null server, so the finally block in runExecution skips the stop.
        if (!payload.environment().isDebugMode()) {
            return null;
        }
        String certPath = ExecutorUtilityService.trim(System.getProperty("TS_TLS_CERT_PATH"));
        String keyPath = ExecutorUtilityService.trim(System.getProperty("TS_TLS_KEY_PATH"));
        // A debug run with either TLS path missing is logged and continues without a debugger
        // rather than failing.
        if (certPath.isEmpty() || keyPath.isEmpty()) {
            System.err.println("test-engine executor: debug run without starter cert; debugger gRPC not started");
            return null;
        }
        try {
            // The bean is looked up but not kept; if the lookup fails, the catch below leaves the
            // run without a debugger.
            context.getBean(DebuggerEventRetrievalService.class);
            ExecutorDeviceSessionsService deviceSessions = new ExecutorDeviceSessionsService(
                    context.getBean(MobileDebuggingService.class));
            ExecutorDebuggerServer server = ExecutorDebuggerServer.start(
                    certPath, keyPath, deviceSessions, mobileMirror(payload));
            // The server's port is announced under the key debugger-grpc, with the TS_EXEC_UUID
            // property as the id.
            ExecutorModeSupport.announce(ExecutorUtilityService.trim(System.getProperty("TS_EXEC_UUID")),
                    "debugger-grpc", server.port());
            return server;
        } catch (Exception e) {
            System.err.println("test-engine executor: failed to start debugger gRPC: " + e.getMessage());
            return null;
        }
    }

    private SessionActionsService mobileMirror(ExecutorRequest payload) {
        EnvironmentEntity environment = payload.environment();
        // Non-mobile applications get a null mirror, which is handed unchanged to
        // ExecutorDebuggerServer.start.
        if (!ApplicationType.isMobileApp(environment.getApplicationType())) {
            return null;
        }
        EnvironmentSettings envSettings = environment.getEnvSettings();
        // os takes priority over platform; for example, os null and platform set gives platform.
        Platform platform = envSettings.getOs() != null ? envSettings.getOs() : envSettings.getPlatform();
        // attoUrl stays null when the payload carries no shared resources.
        String attoUrl = payload.sharedResources() == null ? null : payload.sharedResources().attoUrl;
        DebugSessionActionsSource source = new DebugSessionActionsSource(
                platform, envSettings.getAppiumUrl(), envSettings.getWinAppDriverUrl(), attoUrl);
        return new SessionActionsService(source);
    }

}
