package com.draralio.testengine.executor.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Phones home to the starter after the servers bind: POSTs the bound port
 * map (pid, exec_uuid, endpoints) to the starter's callback URL from
 * TS_STARTER_CALLBACK.
 */
public final class ExecutorAnnouncer {

    // Connect / lease (pool acquire) / socket — a stalled starter callback
    // must fail fast instead of hanging startup.
    private static final RequestConfig TIMEOUTS = RequestConfig.custom()
            .setConnectTimeout(5000)
            .setConnectionRequestTimeout(5000)
            .setSocketTimeout(10000)
            .build();

    /**
     * Static helper only; no instances are ever created.
     */
    private ExecutorAnnouncer() {}

    /**
     * Announces the bound endpoints to the starter callback at
     * {@code callbackUrl}. Best-effort: failures are logged but never
     * propagate.
     */
    public static void announce(String callbackUrl, String execUUID, int pid,
                                Map<String, Integer> endpoints) {
        // A null or blank callback means no starter is waiting, so the announce is skipped rather
        // than treated as a failure.
        if (callbackUrl == null || callbackUrl.isBlank()) {
            System.err.println("test-engine executor: no TS_STARTER_CALLBACK set; skipping announce");
            return;
        }
        // A fresh client per announce, closed by try-with-resources, so no connection outlives the
        // call.
        try (CloseableHttpClient httpClient = loopbackClient()) {
            // LinkedHashMap keeps the JSON keys in the order pid, exec_uuid, endpoints.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("pid", pid);
            body.put("exec_uuid", execUUID);
            body.put("endpoints", endpoints);

            HttpPost post = new HttpPost(callbackUrl);
            // Bounds every phase of the call.
            post.setConfig(TIMEOUTS);
            post.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(body),
                    ContentType.APPLICATION_JSON));
            // Any status, including 4xx/5xx, is treated as announced; only the logged code shows a
            // rejection.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                System.out.println("test-engine executor: announced endpoints " + endpoints
                        + " (status " + response.getStatusLine().getStatusCode() + ")");
            }
        } catch (Exception e) {
            // Catches everything, including JSON and TLS context setup errors, so announce never
            // throws to the caller.
            System.err.println("test-engine executor: announce to " + callbackUrl + " failed: "
                    + e.getMessage());
        }
    }

    /** One-off client that accepts any server certificate (for the self-signed callback). */
    private static CloseableHttpClient loopbackClient() throws Exception {
        return HttpClients.custom()
                .setSSLContext(new SSLContextBuilder()
                        .loadTrustMaterial(null, (chain, authType) -> true)
                        .build())
                .build();
    }
}
