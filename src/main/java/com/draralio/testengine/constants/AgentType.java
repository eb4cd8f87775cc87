package com.draralio.testengine.constants;

/** Kind of agent the engine runs under. */
public enum AgentType {
    HYBRID;

    /** The constant whose name matches, ignoring case; null when none does. */
    public static AgentType getValue(String name) {
        // Case is ignored, so "hybrid" gives HYBRID. A null name matches nothing and gives null.
        for (AgentType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
