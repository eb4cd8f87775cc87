package com.draralio.testengine.executor.server;

import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.SessionProtocol;
import com.linecorp.armeria.common.grpc.GrpcSerializationFormats;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.cors.CorsService;
import com.linecorp.armeria.server.grpc.GrpcService;
import com.draralio.testengine.executor.session.ExecutorDeviceSessionsService;
import com.draralio.testengine.executor.session.SessionActionsService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventService;
import com.draralio.testengine.service.debugger.grpc.DebuggerNotificationService;
import com.draralio.testengine.service.debugger.grpc.RecorderControlService;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.Function;

/**
 * gRPC debugger control plane. Hosts the three debugger gRPC services
 * (DebuggerNotification / DebuggerEvent / RecorderControl) on an OS-assigned
 * loopback port over TLS, with the gRPC-Web serialization formats enabled
 * and CORS for browser origins.
 *
 * Distinct from {@link ExecutorRecorderServer}.
 */
public final class ExecutorDebuggerServer {

    /**
     * Both fields are set once by start and never change.
     */
    private final Server server;
    private final int port;

    /**
     * Only start creates instances, so every instance wraps a server that is already bound.
     */
    private ExecutorDebuggerServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Builds and starts the debugger gRPC server over TLS on an OS-assigned
     * loopback port (gRPC-Web enabled, CORS for browser origins), hosting the
     * device-sessions REST service alongside the gRPC services, plus the
     * session-actions service when one is given. Blocks until bound — the
     * caller reads {@link #port()} right after.
     */
    public static ExecutorDebuggerServer start(String certPath, String keyPath,
                                               ExecutorDeviceSessionsService deviceSessions,
                                               SessionActionsService sessionActions) {
        // Unframed requests let plain HTTP clients post protobuf without gRPC length-prefix
        // framing, alongside gRPC and gRPC-Web.
        GrpcService grpcService = GrpcService.builder()
                .addService(new DebuggerNotificationService())
                .addService(new DebuggerEventService())
                .addService(new RecorderControlService())
                // Run blocking service impls off the event loop so a blocking
                // call doesn't pin the Netty event loop.
                .useBlockingTaskExecutor(true)
                .enableUnframedRequests(true)
                .supportedSerializationFormats(GrpcSerializationFormats.PROTO,
                        GrpcSerializationFormats.PROTO_WEB,
                        GrpcSerializationFormats.PROTO_WEB_TEXT)
                .build();

        ServerBuilder builder = Server.builder()
                .https(new InetSocketAddress("127.0.0.1", 0))
                .tls(new File(certPath), new File(keyPath))
                // gRPC + gRPC-Web on one port; CORS so browsers can reach it.
                .service(grpcService, CorsService.builderForOriginRegex("^https?://(.+\\.)*testsigma\\.com$")
                        .allowRequestMethods(HttpMethod.POST, HttpMethod.GET, HttpMethod.OPTIONS)
                        .allowRequestHeaders("Content-Type", "X-Grpc-Web", "X-User-Agent",
                                "Grpc-Timeout", "Connect-Protocol-Version", "Connect-Timeout-Ms",
                                "Authorization", "X-Grpc-Status", "X-Grpc-Message", "X-Grpc-Encoding",
                                "X-Grpc-Accept-Encoding")
                        .exposeHeaders("Grpc-Status", "Grpc-Message", "Grpc-Encoding",
                                "Grpc-Accept-Encoding", "X-Grpc-Web")
                        .allowCredentials()
                        .newDecorator());
        // Device-sessions REST service, hosted here for single-origin access.
        builder.annotatedService()
                .pathPrefix("/agent/api/v1/device_sessions")
                .decorator(recorderCors())
                .build(deviceSessions);
        // Without a SessionActionsService, /api/v2/session_actions is not mounted on this server
        // at all.
        if (sessionActions != null) {
            // Recorder control, co-hosted for single-origin access.
            // requestTimeoutMillis(0): stream_events is a long-lived
            // server-sent-events stream, so the default request timeout would
            // cut it off. 0 disables the timeout for this service.
            builder.annotatedService()
                    .pathPrefix("/api/v2/session_actions")
                    .decorator(recorderCors())
                    .requestTimeoutMillis(0L)
                    .build(sessionActions);
        }
        // The cert and key paths are turned into File objects here; a bad path surfaces from build
        // or start, not later.
        Server server = builder.build();

        // join blocks until the bind completes; a bind failure is thrown out of start unchecked
        // and nothing here catches it.
        server.start().join();
        // Reads the port the OS actually assigned in place of the requested 0.
        int port = server.activeLocalPort(SessionProtocol.HTTPS);
        System.out.println("test-engine executor: debugger gRPC server started on 127.0.0.1:" + port);
        return new ExecutorDebuggerServer(server, port);
    }

    /** The OS-assigned port the server is bound to. */
    public int port() {
        return port;
    }

    /**
     * Stops the gRPC server, blocking until shutdown completes. Swallows
     * failures — a graceful stop must not block process exit.
     */
    public void stop() {
        // Any failure is only logged to stderr; stop always returns normally.
        try {
            server.stop().join();
            System.out.println("test-engine executor: debugger gRPC server stopped");
        } catch (Exception e) {
            System.err.println("test-engine executor: error stopping debugger gRPC server: "
                    + e.getMessage());
        }
    }

    /**
     * CORS for the REST services so the web app can call them cross-origin
     * (browser preflight + actual call).
     */
    private static Function<? super HttpService, CorsService> recorderCors() {
        // Differs from the gRPC decorator: adds DELETE, accepts any request header, does not allow
        // credentials, and exposes X-Page-Source-Hash so browser code can read it.
        return CorsService.builderForOriginRegex("^https?://(.+\\.)*testsigma\\.com$")
                .allowRequestMethods(HttpMethod.POST, HttpMethod.GET, HttpMethod.DELETE, HttpMethod.OPTIONS)
                .allowAllRequestHeaders(true)
                .exposeHeaders("X-Page-Source-Hash")
                .newDecorator();
    }
}
