package com.draralio.testengine.executor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.testengine.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pom sets TS_EXECUTOR_HTTP_MAX_RETRIES=2 and a zero backoff for this JVM. */
class ExecutorHttpClientTest {

    private static final TypeReference<String> TEXT = new TypeReference<>() {
    };
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HITS.computeIfAbsent(exchange.getRequestMethod() + " " + path, key -> new AtomicInteger()).incrementAndGet();
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(1)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getIsRetriedOn502AndAboveButPostAnd500AreNot() throws Exception {
        try (ExecutorHttpClient client = new ExecutorHttpClient()) {
            assertEquals(503, client.get(base + "/503", TEXT).getStatusCode());
            assertEquals(1 + 2, HITS.get("GET /503").get());

            assertEquals(503, client.post(base + "/503", Map.of("a", 1), TEXT).getStatusCode());
            assertEquals(1, HITS.get("POST /503").get());

            HttpResponse<String> error = client.get(base + "/500", TEXT);
            assertEquals(500, error.getStatusCode());
            assertEquals("body of /500", error.getResponseEntity());
            assertEquals(1, HITS.get("GET /500").get());
        }
    }

    @Test
    void outOfRangeOrBadSettingsFallBackToTheDefaultWithALogLine() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ExecutorHttpSettings.Bound retries = new ExecutorHttpSettings.Bound("K", 3, 0, 100);
            assertEquals(3, ExecutorHttpSettings.readInt(key -> "101", retries));
            assertEquals(3, ExecutorHttpSettings.readInt(key -> "many", retries));
            assertEquals(100, ExecutorHttpSettings.readInt(key -> " 100 ", retries));
            assertEquals(3, ExecutorHttpSettings.readInt(key -> null, retries));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("ignoring K=101, expected 0-100; using 3"), log.toString());
        assertEquals(2, log.toString().lines().count(), log.toString());
    }
}
