package com.draralio.testengine.executor.mode;

import com.draralio.testengine.executor.config.ExecutorContext;
import com.draralio.testengine.executor.payload.ExecutorRequest;
import com.draralio.testengine.executor.server.ExecutorRecorderServer;
import com.draralio.testengine.executor.session.MobileInspectionNotifier;
import com.draralio.testengine.executor.session.SessionDriverFactory;
import com.draralio.testengine.executor.support.ExecutorConstants;
import com.draralio.testengine.executor.support.ExecutorUtilityService;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.runners.TestDeviceRunner;
import com.draralio.testengine.session.SessionRunner;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * {@code session} mode: open a driver session, serve the recorder server until the
 * session is closed, and tear down.
 */
public final class SessionModeService {

    /**
     * Unlike execution mode, a missing TLS cert or key is fatal here and returns 2, because the
     * recorder server cannot run without it.
     */
    public int execute(String payloadPath) {
        ExecutorRequest payload = ExecutorModeSupport.loadPayload(payloadPath);
        if (payload == null) {
            return ExecutorConstants.EXIT_BAD_CONFIG;
        }
        String certPath = ExecutorUtilityService.trim(System.getProperty("TS_TLS_CERT_PATH"));
        String keyPath = ExecutorUtilityService.trim(System.getProperty("TS_TLS_KEY_PATH"));
        if (certPath.isEmpty() || keyPath.isEmpty()) {
            System.err.println("test-engine executor: session mode requires the starter cert (TS_TLS_CERT_PATH/KEY)");
            return ExecutorConstants.EXIT_BAD_CONFIG;
        }
        ExecutorModeSupport.initTestEngineConfig(payload.environment());
        return runSession(payload, certPath, keyPath);
    }

    private int runSession(ExecutorRequest payload, String certPath, String keyPath) {
        String attoUrl = payload.sharedResources() == null ? null : payload.sharedResources().attoUrl;
        String sessionId = ExecutorUtilityService.trim(System.getProperty("TS_SESSION_ID"));
        try (AnnotationConfigApplicationContext context = ExecutorContext.boot()) {
            HttpClient httpClient = context.getBean(HttpClient.class);
            httpClient.setApplicationContext(context);
            // Pushes the context-bound client into the runner's static state so that session code
            // outside the context uses the same client.
            TestDeviceRunner.updateHttpClient(httpClient);
            MobileInspectionNotifier inspectionNotifier =
                    MobileInspectionNotifier.fromPayload(httpClient, payload);
            // The session is opened before the recorder server is started.
            try (SessionRunner runner = SessionDriverFactory.open(
                    payload.environment(), sessionId, attoUrl, ExecutorConstants.SESSION_IDLE_TIMEOUT_MILLIS)) {
                // The session's id is captured once so that started and finished report the same
                // value.
                String webDriverSessionId = runner.webDriverSessionId();
                inspectionNotifier.started(webDriverSessionId);
                ExecutorRecorderServer server = null;
                try {
                    // Starting and announcing happen inside the try, so a failed start or announce
                    // still triggers the finished notification and the server stop.
                    server = ExecutorRecorderServer.start(certPath, keyPath, runner);
                    ExecutorModeSupport.announce(sessionId, "recorder-http", server.port());
                    awaitClose(runner);
                    return ExecutorConstants.EXIT_OK;
                } finally {
                    // Finished is sent before the server stops, and both run before the session
                    // runner is closed by its try-with-resources.
                    inspectionNotifier.finished(webDriverSessionId);
                    if (server != null) {
                        server.stop();
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("test-engine executor: session failed: " + e.getMessage());
            return ExecutorConstants.EXIT_RUN_FAILED;
        }
    }

    /** Polls once a second until the session runner is closed. */
    private void awaitClose(SessionRunner runner) throws InterruptedException {
        // Blocks with no upper bound; only closure of the runner, or an interrupt that surfaces as
        // a failure, ends the wait.
        while (!runner.isClosed()) {
            Thread.sleep(1000L);
        }
    }
}
