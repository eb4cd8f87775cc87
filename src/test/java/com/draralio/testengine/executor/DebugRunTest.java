/*
 * Runs the executor in debug mode from start to finish. The test acts as the starter through a
 * local HttpServer callback. When the executor posts its endpoints there, the handler PUTs the
 * debug points to the debugger and opens the gRPC-Web event stream on a virtual thread. Only after
 * both steps does it answer and publish the debugger URL to start. readEvents puts each stream
 * frame as a Struct on a shared queue and finishes with an END event. Debug.await consumes that
 * queue in order. Each test then sends debugger commands over HTTPS and checks which step results
 * the executor reported to the recording server.
 */
package com.draralio.testengine.executor;

import static com.draralio.testengine.executor.StandIns.body;
import static com.draralio.testengine.executor.StandIns.call;
import static com.draralio.testengine.executor.StandIns.received;
import static com.draralio.testengine.executor.StandIns.step;
import static com.draralio.testengine.executor.StandIns.testCase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Debug runs driven as the starter drives them: the callback it serves sets the debug points and
 * opens the gRPC-Web event stream before the run's first step.
 */
class DebugRunTest {

    /** One debug run: its process, its debugger's base URL and the events it streams. */
    private record Debug(StandIns.Run run, String server, BlockingQueue<Struct> events) {
        /**
         * Builds a URL under the debugger's device_sessions API, where the path names the command
         * and its ids.
         */
        String sessions(String path) {
            return server + "/agent/api/v1/device_sessions/" + path;
        }

        /**
         * Each poll waits up to 60 seconds, and events of another type or step are dropped. Calls
         * must therefore await events in the order the stream sends them, because a skipped event
         * can't be awaited later. A missing stepId reads as the default Value, whose number is 0,
         * so stepId 0 matches FINISHED and END events that carry no step.
         */
        Struct await(String type, long stepId) throws InterruptedException {
            for (Struct event; (event = events.poll(60, TimeUnit.SECONDS)) != null; ) {
                if (event.getFieldsOrThrow("type").getStringValue().equals(type)
                        && event.getFieldsOrDefault("stepId", Value.getDefaultInstance()).getNumberValue() == stepId) {
                    return event;
                }
            }
            // Reached only after 60 seconds pass without any event arriving.
            throw new AssertionError("no " + type + " at step " + stepId);
        }

        /**
         * Sends a debugger command and fails the test, naming the path, unless it answers 200.
         */
        void get(String path) throws Exception {
            assertEquals(200, call("GET", sessions(path), null).statusCode(), path);
        }
    }

    /** A gRPC-Web call: one length-prefixed message in, the answer's frames as a stream. */
    private static DataInputStream grpcWeb(String url, byte[] message) throws Exception {
        // A gRPC-Web data frame is one flag byte 0, then a 4-byte big-endian length, then the
        // message. An empty message gives the five bytes 00 00 00 00 00.
        ByteBuffer frame = ByteBuffer.allocate(5 + message.length).put((byte) 0).putInt(message.length).put(message);
        // The body comes back as a stream so frames can be read while the server keeps the
        // response open. The caller owns the returned stream and must close it.
        HttpResponse<java.io.InputStream> response = HttpClient.newBuilder().sslContext(StandIns.trustAll()).build().send(
                HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/grpc-web+proto")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(frame.array())).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(200, response.statusCode());
        return new DataInputStream(response.body());
    }

    /**
     * Sets up the callback before launching the executor, since the executor announces its
     * endpoints to it while starting.
     */
    private static Debug start(Path payload, List<Long> debugPoints) throws Exception {
        BlockingQueue<Struct> events = new LinkedBlockingQueue<>();
        AtomicReference<String> server = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is then passed to the executor as
        // TS_STARTER_CALLBACK.
        HttpServer callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/", exchange -> {
            try {
                // The debugger's HTTP API and its gRPC-Web services are both reached on the port
                // announced under endpoints.debugger-grpc.
                int port = StandIns.JSON.readTree(exchange.getRequestBody()).get("endpoints").get("debugger-grpc").asInt();
                String url = "https://127.0.0.1:" + port;
                // The debug points are in place before the stream opens and before the callback
                // answers.
                call("PUT", url + "/agent/api/v1/device_sessions/debugpoints",
                        StandIns.JSON.writeValueAsString(Map.of("testCaseResultId", 0, "debugPoints", debugPoints)));
                // The stream answers with its first event, so it is read on its own thread; the
                // short wait lets it be registered before the run starts.
                Thread.startVirtualThread(() -> readEvents(url, events));
                Thread.sleep(300);
                // -1 sends the 200 with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                // The URL is published only after the reply, so start's wait loop returns only
                // once the debug points and stream are set up.
                server.set(url);
            } catch (Exception e) {
                // On any failure the URL stays null, so start fails at its assertNotNull and shows
                // the executor's output.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        callback.start();
        // The TLS cert paths are set because withoutTheCertTheDebugRunGoesOnWithNoDebugger shows
        // that without them no debugger starts.
        StandIns.Run run = StandIns.start(StandIns.tls(StandIns.env("executor", payload,
                "TS_STARTER_CALLBACK", "http://127.0.0.1:" + callback.getAddress().getPort() + "/",
                "TS_EXEC_UUID", "exec-1")));
        // Waits up to 600 × 100 ms = 60 s for the announcement.
        for (int i = 0; i < 600 && server.get() == null; i++) {
            Thread.sleep(100);
        }
        // Only one announcement is expected, so the callback server is stopped once it has been
        // seen or the wait runs out.
        callback.stop(0);
        assertNotNull(server.get(), "announced:\n" + run.output());
        return new Debug(run, server.get(), events);
    }

    /** Queues each event frame, then an END event with the trailers, or "cut" when there are none. */
    private static void readEvents(String url, BlockingQueue<Struct> events) {
        // Stays "cut" unless a trailer frame arrives, for example when the connection drops or
        // ends at EOF.
        String trailers = "cut";
        try (DataInputStream stream = grpcWeb(url + "/debugger.DebuggerEventService/StreamEvents",
                Empty.getDefaultInstance().toByteArray())) {
            while (true) {
                // A non-zero flag byte marks the trailer frame, whose payload is ASCII header
                // lines such as grpc-status.
                int flags = stream.readUnsignedByte();
                byte[] message = new byte[stream.readInt()];
                stream.readFully(message);
                if (flags != 0) {
                    trailers = new String(message, StandardCharsets.US_ASCII);
                    break;
                }
                // Data frames carry Struct messages and are queued in arrival order.
                events.add(Struct.parseFrom(message));
            }
        } catch (Exception ended) {
            // The stream was cut.
        }
        // END is queued however the stream ended, so a test awaiting it can read the trailers or
        // "cut".
        events.add(Struct.newBuilder().putFields("type", Value.newBuilder().setStringValue("END").build())
                .putFields("trailers", Value.newBuilder().setStringValue(trailers).build()).build());
    }

    /**
     * Four steps on the local page: open it, type Ada into name, click greet, then verify the text
     * of out against an empty string. debugMode is switched on.
     */
    private static Path webPayload(String agent, long resultId) throws Exception {
        return StandIns.payload(agent, "WEB_APPLICATION", List.of(testCase(resultId,
                step(1, "navigate", null, StandIns.page()), step(2, "type", "name", "Ada"),
                step(3, "click", "greet", null), step(4, "verify_text", "out", ""))),
                StandIns.headlessChrome(), Map.of("debugMode", true));
    }

    /**
     * Lists step ids in the order the recording server stored the step result posts. A step that
     * ran twice appears twice.
     */
    private static List<Long> stepsRun(String agent, long resultId) throws Exception {
        List<Long> steps = new java.util.ArrayList<>();
        for (JsonNode request : received(agent + "/test_case_results/" + resultId + "/step_results")) {
            steps.add(body(request).get("stepId").asLong());
        }
        return steps;
    }

    @Test
    void pausesAtDebugPointsStepsOverSkipsOverAndResumes() throws Exception {
        String agent = StandIns.agent();
        // Pauses at steps 2 and 4.
        Debug debug = start(webPayload(agent, 401), List.of(2L, 4L));
        debug.await("PAUSED", 2);
        // 7 and 401 are the payload's tenantId and this case's result id.
        JsonNode current = StandIns.JSON.readTree(call("GET",
                debug.sessions("get_current_executing_step/7/s/401"), null).body());
        assertEquals(2, current.get("stepId").asLong());
        // At the pause, step 2 has exactly one step result id.
        assertEquals(1, current.get("stepResultIds").size());
        // The page capture returns a screenshot, the page source with the greet button, and the
        // file URL that step 1 loaded.
        JsonNode page = StandIns.JSON.readTree(call("GET", debug.sessions("capture_page_context/7/401"), null).body());
        assertTrue(page.get("screenshot").asText().startsWith("iVBOR"));
        assertTrue(page.get("pageSource").asText().contains("greet"));
        assertEquals(StandIns.page(), page.get("currentUrl").asText());

        // Stepping over runs step 2 and then pauses at the next step, 3, even though 3 is not a
        // debug point.
        debug.get("step_over/2");
        debug.await("STEP_FINISHED", 2);
        debug.await("PAUSED", 3);
        // Skipping step 3 means it is never reported, so stepsRun ends with 1, 2, 4 and the case
        // still succeeds.
        debug.get("skip_over/3");
        debug.await("PAUSED", 4);
        debug.get("resume_execution/4");
        // FINISHED has no stepId, so it is matched with 0.
        debug.await("FINISHED", 0);
        String trailers = debug.await("END", 0).getFieldsOrThrow("trailers").getStringValue();
        // grpc-status 0 in the trailers shows the stream was closed normally once the run ended.
        assertTrue(trailers.contains("grpc-status: 0"), trailers);
        assertEquals(0, debug.run().exit(120), debug.run().output());
        assertEquals(List.of(1L, 2L, 4L), stepsRun(agent, 401));
        assertEquals("SUCCESS", StandIns.caseResult(agent, 401).get("result").asText(), "step 3's click did not run");
    }

    @Test
    void restartRunsTheCaseAgainOnANewSessionAndStopWebDebuggerEndsItWithTheRestNotRun() throws Exception {
        String agent = StandIns.agent();
        Debug debug = start(webPayload(agent, 402), List.of(2L));
        debug.await("PAUSED", 2);
        // Restarting runs the case again from step 1 and pauses at step 2 again.
        debug.get("restart_execution");
        debug.await("PAUSED", 2);
        // 42 is the payload's mobileSessionId, so each driver session start is reported at this
        // path: one before the restart and one after.
        List<JsonNode> sessions = received(agent + "/mobile_inspections/42");
        assertEquals(2, sessions.size());
        assertNotEquals(body(sessions.get(0)).get("sessionId"), body(sessions.get(1)).get("sessionId"));

        // 7 and 402 are the tenantId and the case's result id.
        debug.get("stop_web_debugger/7/402");
        assertEquals(0, debug.run().exit(120), debug.run().output());
        // Step 1 is reported once per session, and step 2 is never reported.
        assertEquals(List.of(1L, 1L), stepsRun(agent, 402));
        assertEquals("STOPPED", StandIns.caseResult(agent, 402).get("result").asText());
    }

    @Test
    void withoutTheCertTheDebugRunGoesOnWithNoDebugger() throws Exception {
        String agent = StandIns.agent();
        // Neither TLS paths nor a callback are set, so no debugger starts and all four steps run
        // without pausing.
        StandIns.Run run = StandIns.start(StandIns.env("executor", webPayload(agent, 404)));
        assertEquals(0, run.exit(120), run.output());
        assertTrue(run.output().contains("debugger gRPC not started"), run.output());
        assertEquals(List.of(1L, 2L, 3L, 4L), stepsRun(agent, 404));
    }

    @Test
    void mobileMirrorActsOnThePausedRunsDevice() throws Exception {
        String agent = StandIns.agent();
        // An Android case on the stub device with appium_url pointing at APPIUM.
        Path payload = StandIns.payload(agent, "ANDROID_NATIVE", List.of(testCase(405,
                step(1, "type", "username", "ada"), step(2, "click", "login", null))), StandIns.stubDevice(),
                Map.of("debugMode", true, "shared_resources", Map.of("appium_url", StandIns.APPIUM)));
        Debug debug = start(payload, List.of(2L));
        debug.await("PAUSED", 2);
        // The device's session id comes from the executor's first session report.
        String device = body(received(agent + "/mobile_inspections/42").get(0)).get("sessionId").asText();
        // Reading the log from this offset limits the checks to what the mirror calls below cause.
        long logStart = Files.size(StandIns.APPIUM_LOG);
        // Mirror actions are served by the debugger's own server and addressed by the paused run's
        // device session.
        String mirror = debug.server() + "/api/v2/session_actions/" + device;
        // The tap is accepted with 202. The log then shows it as performActions on the same device
        // session.
        assertEquals(202, call("POST", mirror + "/tap", "{\"x\":1,\"y\":2}").statusCode());
        assertTrue(call("GET", mirror + "/page_source", null).body().contains("\"MockButton\""));
        String log = StandIns.appiumLogSince(logStart);
        assertTrue(log.contains("Calling AppiumDriver.performActions() with args: [[{\"id\":\"finger\""), log);
        assertTrue(log.contains(device), log);

        // A Notify with action resume lets the paused run go on. The answer stream is closed
        // without being read.
        DataInputStream notify = grpcWeb(debug.server() + "/debugger.DebuggerNotificationService/Notify",
                Struct.newBuilder().putFields("action", Value.newBuilder().setStringValue("resume").build())
                        .build().toByteArray());
        notify.close();
        assertEquals(0, debug.run().exit(120), debug.run().output());
        assertEquals(List.of(1L, 2L), stepsRun(agent, 405));
    }
}
