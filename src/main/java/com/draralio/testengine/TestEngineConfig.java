/*
 * Holds the engine's process-wide settings in one eagerly created instance. Callers set the cloud
 * server URL and the agent type, and init prints both. TestDeviceRunner reads the URL from here
 * each time it builds an agent endpoint.
 */
package com.draralio.testengine;

import com.draralio.testengine.constants.AgentType;

/** Process-wide settings of the engine: the cloud server it reports to and the agent type. */
public final class TestEngineConfig {

    private static final TestEngineConfig INSTANCE = new TestEngineConfig();

    /**
     * Volatile, so a value set on one thread is seen by runner threads that read it later.
     */
    private volatile String cloudServerUrl;
    private volatile AgentType agentType;

    private TestEngineConfig() {
    }

    public static TestEngineConfig getInstance() {
        return INSTANCE;
    }

    public String getCloudServerUrl() {
        return cloudServerUrl;
    }

    public void setCloudServerUrl(String cloudServerUrl) {
        this.cloudServerUrl = cloudServerUrl;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public void init() {
        System.out.println("test-engine: cloud server " + cloudServerUrl + ", agent type " + agentType);
    }
}
