package com.draralio.testengine.executor.support;

import java.util.Map;

/**
 * Validates the minimal required environment for the standalone executor to
 * run.
 */
public final class ExecutorEnvValidator {

    private ExecutorEnvValidator() {
    }

    /**
     * Returns a human-readable failure reason, or {@code null} when the
     * environment satisfies the minimum launch contract.
     */
    public static String validate(Map<String, String> env) {
        // A missing mode reads as the empty string, so the message shows "(got '')" instead of
        // "(got 'null')". The comparison is case-sensitive: "Executor" is rejected.
        String mode = ExecutorUtilityService.trim(env.get(ExecutorConstants.MODE_ENV));
        if (!ExecutorConstants.MODE_EXECUTOR.equals(mode) && !ExecutorConstants.MODE_SESSION.equals(mode)) {
            return ExecutorConstants.MODE_ENV + " must be '" + ExecutorConstants.MODE_EXECUTOR
                    + "' or '" + ExecutorConstants.MODE_SESSION + "' (got '" + mode + "')";
        }
        // Only presence is checked here; whether the payload file exists is not checked at this
        // point.
        if (ExecutorUtilityService.trim(env.get(ExecutorConstants.PAYLOAD_ENV)).isEmpty()) {
            return ExecutorConstants.PAYLOAD_ENV + " is required";
        }
        // A null return means the environment is valid; callers must treat any non-null value as a
        // failure reason.
        return null;
    }
}
