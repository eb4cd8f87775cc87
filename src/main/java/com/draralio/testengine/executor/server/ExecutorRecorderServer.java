package com.draralio.testengine.executor.server;

import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.SessionProtocol;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.cors.CorsService;
import com.draralio.testengine.executor.session.MobileAiActionsService;
import com.draralio.testengine.executor.session.SessionActionsService;
import com.draralio.testengine.session.SessionRunner;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * Recorder control plane, hosted inside the executor. Serves the
 * /api/v2/session_actions control API and the /agent/api/v1/mobile_ai
 * endpoint, bound to the executor's session, over TLS on an OS-assigned
 * loopback port with CORS for browser origins.
 */
public final class ExecutorRecorderServer {

    /**
     * Both fields are set once by start and never change.
     */
    private final Server server;
    private final int port;

    private ExecutorRecorderServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Builds and starts the recorder HTTPS server on an OS-assigned loopback
     * port with the given cert and key. Blocks until bound — the caller reads
     * {@link #port()} right after.
     */
    public static ExecutorRecorderServer start(String certPath, String keyPath, SessionRunner session) {
        Server server = Server.builder()
                .https(new InetSocketAddress("127.0.0.1", 0))
                .tls(new File(certPath), new File(keyPath))
                // The recorder streams events over long-lived responses, so the
                // default request timeout would drop them. 0 disables the timeout.
                .requestTimeoutMillis(0)
                // The recorder service, bound to the executor's session.
                .annotatedService("/api/v2/session_actions", new SessionActionsService(session))
                // The natural-language (mobile_ai) action endpoint.
                .annotatedService("/agent/api/v1/mobile_ai", new MobileAiActionsService(session))
                .decorator(CorsService.builderForOriginRegex("^https?://(.+\\.)*testsigma\\.com$")
                        .allowRequestMethods(HttpMethod.POST, HttpMethod.GET, HttpMethod.DELETE, HttpMethod.OPTIONS)
                        .allowAllRequestHeaders(true).exposeHeaders("X-Page-Source-Hash").newDecorator())
                .build();

        // join blocks until bound; a bind failure leaves start as an unchecked exception.
        server.start().join();
        // The real OS-assigned port, not the 0 that was requested.
        int port = server.activeLocalPort(SessionProtocol.HTTPS);
        System.out.println("test-engine executor: recorder HTTP server started on 127.0.0.1:" + port);
        return new ExecutorRecorderServer(server, port);
    }

    /** The OS-assigned port the server is bound to. */
    public int port() {
        return port;
    }

    /** Stops the server, swallowing failures so a graceful stop can't block exit. */
    public void stop() {
        // Errors are logged only; stop never throws.
        try {
            server.stop().join();
            System.out.println("test-engine executor: recorder HTTP server stopped");
        } catch (Exception e) {
            System.err.println("test-engine executor: error stopping recorder HTTP server: "
                    + e.getMessage());
        }
    }
}
