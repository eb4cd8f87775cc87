/*
 * Helpers shared by all the executor tests. They launch the executor as a child JVM with only the
 * TS_ variables a test gives, and write its JSON payload. They also read the request log of the
 * recording server at RECORDING and the Appium log under stubs, and make HTTP(S) calls that accept
 * the executor's self-signed certificate. Paths under stubs are resolved against the working
 * directory, so tests must run from the directory that contains it.
 */
package com.draralio.testengine.executor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Starts the executor as the starter does, and reads what the stand-ins (stubs/start.sh) received. */
final class StandIns {

    static final String RECORDING = "http://127.0.0.1:8089";
    static final String APPIUM = "http://127.0.0.1:4723";
    static final Path STUBS = Path.of("stubs").toAbsolutePath();
    /**
     * Passed as appium:app in stubDevice.
     */
    static final String SCREEN = STUBS.resolve("device-host/screen.xml").toString();
    static final Path APPIUM_LOG = STUBS.resolve("logs/appium.log");
    /**
     * One ObjectMapper shared by every helper and test.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    private StandIns() {
    }

    /** An executor process; its output is collected in a file. */
    record Run(Process process, Path log) {
        /**
         * If the process outlives the limit it is killed, and the test fails with the output so
         * far.
         */
        int exit(int seconds) throws Exception {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("executor still running:\n" + output());
            }
            return process.exitValue();
        }

        /**
         * Reads the whole log file, which may still be growing while the process runs.
         */
        String output() throws IOException {
            return Files.readString(log);
        }
    }

    static Run start(Map<String, String> env) throws IOException {
        Path output = Files.createTempFile("executor", ".log");
        // Uses the same java binary and class path as the test JVM, falling back to "java" if the
        // command is unknown.
        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Dwebdriver.chrome.driver=/usr/bin/chromedriver",
                "com.draralio.testengine.executor.TestEngineExecutor");
        // Removing inherited TS_ variables lets tests such as LaunchTest rely on a variable being
        // absent.
        builder.environment().keySet().removeIf(key -> key.startsWith("TS_"));
        builder.environment().putAll(env);
        // stderr is merged into the same temporary file as stdout.
        return new Run(builder.redirectErrorStream(true).redirectOutput(output.toFile()).start(), output);
    }

    /**
     * more holds key/value pairs. For example, "TS_EXEC_UUID", "exec-1" adds one entry for a total
     * of three. An odd count fails on more[i + 1]. The result is a HashMap so tls can add to it.
     */
    static Map<String, String> env(String mode, Path payload, String... more) {
        Map<String, String> env = new HashMap<>(Map.of("TS_TEST_ENGINE_MODE", mode,
                "TS_PAYLOAD_PATH", payload.toString()));
        for (int i = 0; i < more.length; i += 2) {
            env.put(more[i], more[i + 1]);
        }
        return env;
    }

    /**
     * Changes and returns the same map, so the map must be mutable, as env's is.
     */
    static Map<String, String> tls(Map<String, String> env) {
        env.put("TS_TLS_CERT_PATH", STUBS.resolve("tls/cert.pem").toString());
        env.put("TS_TLS_KEY_PATH", STUBS.resolve("tls/key.pem").toString());
        return env;
    }

    /**
     * A random suffix lets each test pick out its own requests by a path that contains the agent
     * id.
     */
    static String agent() {
        return "agent-" + UUID.randomUUID();
    }

    /** Writes a payload: an environment for the agent, with these test cases and capabilities. */
    static Path payload(String agent, String applicationType, Object testCases, Map<String, Object> capabilities,
                        Map<String, Object> more) throws IOException {
        // tenantId 7 and mobileSessionId 42 are the numbers tests put in debugger URLs and
        // /mobile_inspections/42 paths. os is ANDROID for ANDROID_* types and LINUX otherwise.
        Map<String, Object> payload = new HashMap<>(Map.of("tenantId", 7, "environmentResultId", 70,
                "applicationType", applicationType, "testCases", testCases,
                "envSettings", Map.of("os", applicationType.startsWith("ANDROID") ? "ANDROID" : "LINUX",
                        "serverUrl", RECORDING),
                "driverSessionRequest", Map.of("mobileSessionId", 42, "agentUUID", agent, "jwtApiKey", "jwt-" + agent,
                        "capabilities", capabilities)));
        // Top-level keys in more replace the defaults as a whole, for example DeviceRunTest's
        // envSettings.
        payload.putAll(more);
        Path file = Files.createTempFile("payload", ".json");
        JSON.writeValue(file.toFile(), payload);
        return file;
    }

    static Map<String, Object> headlessChrome() {
        return Map.of("goog:chromeOptions", Map.of("args", List.of("--headless", "--no-sandbox", "--disable-gpu")));
    }

    static Map<String, Object> stubDevice() {
        return Map.of("appium:automationName", "Stub", "appium:app", SCREEN);
    }

    /**
     * Locators are always of type ID. A null locator or null test data leaves those keys out.
     */
    static Map<String, Object> step(long id, String action, String locator, String testData) {
        Map<String, Object> step = new HashMap<>(Map.of("id", id, "action", action));
        if (locator != null) {
            step.put("locatorType", "ID");
            step.put("locatorValue", locator);
        }
        if (testData != null) {
            step.put("testData", testData);
        }
        return step;
    }

    static Map<String, Object> testCase(long resultId, Object... steps) {
        // The case's id and testCaseResultId are the same number.
        return Map.of("id", resultId, "testCaseResultId", resultId, "name", "case " + resultId, "testSteps",
                List.of(steps));
    }

    static String page() throws Exception {
        // Gives the file: URI of page.html on the test class path.
        return Path.of(StandIns.class.getResource("/page.html").toURI()).toUri().toString();
    }

    /** The requests the recording stand-in stored whose path contains the text. */
    static List<JsonNode> received(String pathPart) throws Exception {
        List<JsonNode> matching = new ArrayList<>();
        // Fetches the full request log each time and keeps the entries whose path contains the
        // text. The returned list is new and mutable.
        for (JsonNode request : JSON.readTree(URI.create(RECORDING + "/_requests").toURL())) {
            if (request.get("path").asText().contains(pathPart)) {
                matching.add(request);
            }
        }
        return matching;
    }

    static JsonNode body(JsonNode request) throws IOException {
        // The stored body is a JSON string, so it is parsed a second time.
        return JSON.readTree(request.get("body").asText());
    }

    /** The body of the test case result the run put for this agent. */
    static JsonNode caseResult(String agent, long resultId) throws Exception {
        // The path text also matches this case's step result posts, so the first PUT is taken as
        // the case result.
        for (JsonNode request : received(agent + "/test_case_results/" + resultId)) {
            if (request.get("method").asText().equals("PUT")) {
                return body(request);
            }
        }
        throw new AssertionError("no result for test case result " + resultId);
    }

    /** What the device host stand-in logged after the given size of its log. */
    static String appiumLogSince(long start) throws IOException {
        return Files.readString(APPIUM_LOG).substring((int) start);
    }

    /** Polls until a stored request matches, for what the executor sends while it runs. */
    static JsonNode await(String pathPart, Predicate<JsonNode> match) throws Exception {
        // Checks every 100 ms for up to 300 tries, about 30 s.
        for (int i = 0; i < 300; i++) {
            for (JsonNode request : received(pathPart)) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing received at " + pathPart);
    }

    /** The port the executor announced to the starter callback under this kind. */
    static int announcedPort(String callbackPath, String kind) throws Exception {
        // Uses the first request stored at the callback path.
        return body(await(callbackPath, request -> true)).get("endpoints").get(kind).asInt();
    }

    /** HTTPS calls to the executor's own servers, whose certificate is the stand-in's self-signed one. */
    static SSLContext trustAll() throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // Every check method is empty, so no certificate chain is rejected.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return trustAll;
    }

    static HttpResponse<String> call(String method, String url, String json) throws Exception {
        // Each request has a 60-second timeout. A null json sends no body and no Content-Type.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        // A new client is built for each call. It uses the same context for http and https URLs.
        return HttpClient.newBuilder().sslContext(trustAll()).build().send(request.build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
