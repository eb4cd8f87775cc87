package com.draralio.testengine.executor.mode;

import com.draralio.testengine.TestEngineConfig;
import com.draralio.testengine.constants.AgentType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.executor.payload.ExecutorRequest;
import com.draralio.testengine.executor.payload.ExecutorRequestReader;
import com.draralio.testengine.executor.payload.SharedResourcesRequestMapper;
import com.draralio.testengine.executor.server.ExecutorAnnouncer;
import com.draralio.testengine.executor.support.ExecutorUtilityService;

import java.util.Map;

/** Shared payload loading, config setup and announcement used by the executor modes. */
final class ExecutorModeSupport {

    private ExecutorModeSupport() {
    }

    /** Reads the payload and overlays shared resources onto the environment. */
    static ExecutorRequest loadPayload(String payloadPath) {
        try {
            ExecutorRequest payload = ExecutorRequestReader.read(payloadPath);
            SharedResourcesRequestMapper.apply(payload);
            return payload;
        } catch (Exception e) {
            System.err.println("test-engine executor: payload error: " + e.getMessage());
            return null;
        }
    }

    /** Sets the cloud server URL and agent type on the test engine config and initializes it. */
    static void initTestEngineConfig(EnvironmentEntity environment) {
        // Mutates the process-wide singleton; callers invoke this once, before the Spring context
        // is booted.
        TestEngineConfig teConfig = TestEngineConfig.getInstance();
        teConfig.setCloudServerUrl(ExecutorUtilityService.cloudServerUrl(environment));
        teConfig.setAgentType(agentType());
        teConfig.init();
    }

    private static AgentType agentType() {
        String configured = ExecutorUtilityService.trim(System.getProperty("TS_AGENT_TYPE"));
        // A blank or missing property defaults to HYBRID; any other value is resolved by
        // AgentType.getValue.
        return configured.isEmpty() ? AgentType.HYBRID : AgentType.getValue(configured);
    }

    /** Announces the given port, with this process's PID, to the starter callback. */
    static void announce(String id, String kind, int port) {
        // The PID is narrowed from long to int. The payload map holds exactly one entry, for
        // example {"recorder-http": 8443}.
        ExecutorAnnouncer.announce(
                ExecutorUtilityService.trim(System.getProperty("TS_STARTER_CALLBACK")),
                id, (int) ProcessHandle.current().pid(), Map.of(kind, port));
    }
}
