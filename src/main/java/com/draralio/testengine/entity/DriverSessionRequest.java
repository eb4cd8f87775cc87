/*
 * Carries the session request. TestDeviceRunner builds its cloud server URLs from agentUUID and
 * its Bearer header from jwtApiKey. DriverManager passes capabilities into the driver.
 */
package com.draralio.testengine.entity;

import java.util.Map;

/** Who asked for the driver session, and the capabilities handed to the driver as they are. */
public class DriverSessionRequest {
    private Long mobileSessionId;
    private String agentUUID;
    private String jwtApiKey;
    /**
     * May be null; DriverManager then starts the driver with an empty capability map.
     */
    private Map<String, Object> capabilities;

    public Long getMobileSessionId() {
        return mobileSessionId;
    }

    public void setMobileSessionId(Long mobileSessionId) {
        this.mobileSessionId = mobileSessionId;
    }

    public String getAgentUUID() {
        return agentUUID;
    }

    public void setAgentUUID(String agentUUID) {
        this.agentUUID = agentUUID;
    }

    public String getJwtApiKey() {
        return jwtApiKey;
    }

    public void setJwtApiKey(String jwtApiKey) {
        this.jwtApiKey = jwtApiKey;
    }

    public Map<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Map<String, Object> capabilities) {
        this.capabilities = capabilities;
    }
}
