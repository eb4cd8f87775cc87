package com.draralio.testengine.executor.support;

/**
 * Public constants shared across the standalone executor runtime.
 *
 * <p>The TS_* environment variable keys are the launch contract between a
 * caller and the engine.</p>
 */
public final class ExecutorConstants {

    /** Toggles agent mode. Accepted values: {@link #MODE_EXECUTOR}, {@link #MODE_SESSION}. */
    public static final String MODE_ENV = "TS_TEST_ENGINE_MODE";

    /** Path to the task payload file. */
    public static final String PAYLOAD_ENV = "TS_PAYLOAD_PATH";

    /** Propagates the task's execution id. */
    public static final String EXEC_UUID_ENV = "TS_EXEC_UUID";

    /** Optional callback base URL. */
    public static final String CALLBACK_ENV = "TS_STARTER_CALLBACK";

    /** Optional TLS client certificate path. */
    public static final String TLS_CERT_PATH_ENV = "TS_TLS_CERT_PATH";

    /** Optional TLS client key path. */
    public static final String TLS_KEY_PATH_ENV = "TS_TLS_KEY_PATH";

    /** Optional session id. */
    public static final String SESSION_ID_ENV = "TS_SESSION_ID";

    /** JVM system property holding the Draralio cloud server base URL. */
    public static final String APP_SERVER_URL_PROP = "TS_APP_SERVER_URL";

    /** Optional agent-type tag. */
    public static final String AGENT_TYPE_ENV = "TS_AGENT_TYPE";

    /** Optional agent-local hostname, resolved to loopback by {@link LocalHostFastResolverProvider}. */
    public static final String LOCALHOST_NAME_ENV = "TS_LOCALHOST_NAME";

    /** Sub-agent kind for the debugger module instance. */
    public static final String DEBUGGER_GRPC_KIND = "debugger-grpc";

    /** Sub-agent kind for the recorder module instance. */
    public static final String RECORDER_HTTP_KIND = "recorder-http";

    /** Value of {@link #MODE_ENV} for executor mode. */
    public static final String MODE_EXECUTOR = "executor";

    /** Value of {@link #MODE_ENV} for session mode. */
    public static final String MODE_SESSION = "session";

    /** Default idle timeout (30 minutes) for session mode. */
    public static final long SESSION_IDLE_TIMEOUT_MILLIS = 30L * 60L * 1000L;

    /** Process exit code: success. */
    public static final int EXIT_OK = 0;

    /** Process exit code: task run failed. */
    public static final int EXIT_RUN_FAILED = 1;

    /** Process exit code: invalid configuration. */
    public static final int EXIT_BAD_CONFIG = 2;

    /**
     * Only static members are meant to be used, so the private constructor keeps this class from
     * being instantiated. The exit codes above give each outcome its own value: 0 for success, 1
     * when a run fails and 2 for bad configuration. A launcher can use them to tell a failed run
     * apart from a bad launch, so their numeric values must stay stable.
     */
    private ExecutorConstants() {
        // utility class
    }
}
