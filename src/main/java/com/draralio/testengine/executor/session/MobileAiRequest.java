package com.draralio.testengine.executor.session;

import java.util.Map;

/**
 * Request body for the /agent/api/v1/mobile_ai/execute endpoint.
 */
public final class MobileAiRequest {
    /**
     * Public fields are bound by name from the JSON body; absent ones stay null.
     */
    public String sessionId;
    public String platform;
    public String action;
    public Map<String, Object> arguments;
}
