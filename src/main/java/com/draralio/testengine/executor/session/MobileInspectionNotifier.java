/*
 * Reports the start and end of a mobile inspection to the cloud server by sending a PUT with a
 * MobileInspectionUpdateRequest for the inspection id. The factories pull the inspection id, agent
 * UUID and bearer key from a DriverSessionRequest and look up this machine's hostname once.
 * started and finished then build the update and hand it to send. Nothing is sent unless all of
 * those values and the server URL are present. send logs failures instead of throwing, so callers
 * can invoke it without guarding.
 */
package com.draralio.testengine.executor.session;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.MobileInspectionStatus;
import com.draralio.testengine.executor.payload.ExecutorRequest;
import com.draralio.testengine.executor.support.ExecutorUtilityService;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.HttpResponse;

import java.net.InetAddress;
import java.sql.Timestamp;

public final class MobileInspectionNotifier {

    private final HttpClient httpClient;
    private final String cloudServerUrl;
    private final String agentUuid;
    private final String jwtApiKey;
    /**
     * Zero stands for no inspection; enabled rejects it, so a missing id turns every notification
     * into a no-op.
     */
    private final long mobileSessionId;
    private final String agentHostname;

    private MobileInspectionNotifier(HttpClient httpClient, String cloudServerUrl, String agentUuid,
                                    String jwtApiKey, long mobileSessionId, String agentHostname) {
        this.httpClient = httpClient;
        this.cloudServerUrl = cloudServerUrl;
        this.agentUuid = agentUuid;
        this.jwtApiKey = jwtApiKey;
        this.mobileSessionId = mobileSessionId;
        this.agentHostname = agentHostname;
    }

    /**
     * Tolerates a null request or environment by passing nulls down, which yields a notifier whose
     * calls do nothing. The cloud URL is resolved only when an environment exists.
     */
    public static MobileInspectionNotifier fromPayload(HttpClient httpClient, ExecutorRequest request) {
        EnvironmentEntity environment = request == null ? null : request.environment();
        DriverSessionRequest driverRequest = environment == null ? null : environment.getDriverSessionRequest();
        String cloudServerUrl = environment == null ? null : ExecutorUtilityService.cloudServerUrl(environment);
        return forDriverSession(httpClient, driverRequest, cloudServerUrl);
    }

    public static MobileInspectionNotifier forDriverSession(HttpClient httpClient, DriverSessionRequest driverRequest,
                                                           String cloudServerUrl) {
        long mobileSessionId = 0L;
        String agentUuid = null;
        String jwtApiKey = null;
        if (driverRequest != null) {
            // A null id becomes 0 instead of failing on unboxing. For example, a request with no
            // inspection id gives id 0, and enabled then returns false.
            mobileSessionId = driverRequest.getMobileSessionId() == null ? 0L : driverRequest.getMobileSessionId();
            agentUuid = driverRequest.getAgentUUID();
            jwtApiKey = driverRequest.getJwtApiKey();
        }
        // The hostname is resolved once here, so every update from this instance carries the same
        // value.
        return new MobileInspectionNotifier(httpClient, cloudServerUrl, agentUuid, jwtApiKey,
                mobileSessionId, hostname());
    }

    public void started(String sessionId) {
        if (!enabled()) {
            return;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        MobileInspectionUpdateRequest update = new MobileInspectionUpdateRequest();
        update.id = mobileSessionId;
        update.status = MobileInspectionStatus.STARTED;
        update.sessionId = sessionId;
        // At start the root session is the same id as the session.
        update.rootSessionId = sessionId;
        update.agentHostname = agentHostname;
        update.startedAt = now;
        update.lastActiveAt = now;
        send(update);
    }

    public void finished(String sessionId) {
        if (!enabled()) {
            return;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        MobileInspectionUpdateRequest update = new MobileInspectionUpdateRequest();
        update.id = mobileSessionId;
        update.status = MobileInspectionStatus.FINISHED;
        update.sessionId = sessionId;
        // Only finishedAt and lastActiveAt are set; root session, hostname and startedAt stay null
        // on the finish update.
        update.finishedAt = now;
        update.lastActiveAt = now;
        send(update);
    }

    private boolean enabled() {
        // All four checks must pass; blank strings count as missing, as does an id of 0 or below.
        return mobileSessionId > 0
                && agentUuid != null && !agentUuid.isBlank()
                && jwtApiKey != null && !jwtApiKey.isBlank()
                && cloudServerUrl != null && !cloudServerUrl.isBlank();
    }

    private void send(MobileInspectionUpdateRequest update) {
        // The path has the form /api/agents/{agentUuid}/mobile_inspections/{id}; with id 42 it
        // ends in /mobile_inspections/42.
        String requestUrl = cloudServerUrl + "/api/agents/" + agentUuid + "/mobile_inspections/" + mobileSessionId;
        try {
            HttpResponse<String> response = httpClient.put(requestUrl, update, new TypeReference<String>() {
            }, "Bearer " + jwtApiKey);
            // Any status code, including an error code, is only printed and is not treated as a
            // failure.
            System.out.println("test-engine executor: mobile inspection " + update.status
                    + " notification status " + response.getStatusCode());
        } catch (Exception e) {
            // Exceptions are logged and dropped, so a failed notification never reaches started or
            // finished callers.
            System.err.println("test-engine executor: mobile inspection " + update.status
                    + " notification failed: " + e.getMessage());
        }
    }

    private static String hostname() {
        // The launcher's property wins whenever its trimmed value is non-empty.
        String fromStarter = ExecutorUtilityService.trim(System.getProperty("TS_LOCALHOST_NAME"));
        if (!fromStarter.isEmpty()) {
            return fromStarter;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // A failed lookup gives an empty hostname instead of an exception.
            return "";
        }
    }
}
