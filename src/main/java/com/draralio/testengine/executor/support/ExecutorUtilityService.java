package com.draralio.testengine.executor.support;

import com.draralio.testengine.entity.EnvironmentEntity;

import java.util.Map;

/**
 * Stateless helpers for reading environment-derived configuration.
 */
public final class ExecutorUtilityService {

    private ExecutorUtilityService() {
    }

    /** Treats {@code null} as the empty string and trims whitespace. */
    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mirror every TS_* env var into a JVM system property of the same name,
     * unless that property is already set.
     */
    public static void mirrorTsEnvToSystemProperties(Map<String, String> env) {
        // A value that is already set as a -D property wins over the environment. Keys are matched
        // case-sensitively, so "ts_x" is not mirrored.
        env.forEach((key, value) -> {
            if (key.startsWith("TS_")
                    && System.getProperty(key) == null) {
                System.setProperty(key, value);
            }
        });
    }

    /**
     * Resolve the Draralio cloud server base URL: the {@code TS_APP_SERVER_URL}
     * system property if set, otherwise the environment settings' server URL,
     * otherwise {@code null}.
     */
    public static String cloudServerUrl(EnvironmentEntity environment) {
        // A blank property counts as unset and falls through to the environment settings.
        String fromAgent = trim(System.getProperty(ExecutorConstants.APP_SERVER_URL_PROP));
        if (!fromAgent.isEmpty()) {
            return fromAgent;
        }
        if (environment.getEnvSettings() != null) {
            // This value is returned untrimmed and may itself be null.
            return environment.getEnvSettings().getServerUrl();
        }
        return null;
    }
}
