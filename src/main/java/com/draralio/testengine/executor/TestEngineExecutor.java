package com.draralio.testengine.executor;

import com.draralio.testengine.executor.mode.ExecutionModeService;
import com.draralio.testengine.executor.mode.SessionModeService;
import com.draralio.testengine.executor.support.ExecutorConstants;
import com.draralio.testengine.executor.support.ExecutorEnvValidator;
import com.draralio.testengine.executor.support.ExecutorUtilityService;

import java.util.Map;

/**
 * Entry point for the executor container.
 *
 * <p>Validates the environment first and exits with code 2 if it is not usable.
 *
 * <p>Two modes, chosen by {@code TS_TEST_ENGINE_MODE}:
 * <ul>
 *   <li><b>session</b> — runs {@link SessionModeService}.</li>
 *   <li><b>execution</b> (every other value) — runs {@link ExecutionModeService}.</li>
 * </ul>
 *
 * <p>Configuration is read from environment variables; {@code TS_*} variables are mirrored to
 * system properties before the selected mode runs.
 */
public final class TestEngineExecutor {

  private TestEngineExecutor() {
  }

  public static void main(String[] args) {
    Map<String, String> env = System.getenv();
    String validationError = ExecutorEnvValidator.validate(env);
    // A non-null message means the environment is unusable; exit code 2 keeps this apart from
    // whatever code a mode returns.
    if (validationError != null) {
      System.err.println(validationError);
      System.exit(ExecutorConstants.EXIT_BAD_CONFIG);
    }

    // Mirror before any mode starts, so code reading TS_* through System.getProperty sees the same
    // values as the environment.
    ExecutorUtilityService.mirrorTsEnvToSystemProperties(env);
    String payloadPath = ExecutorUtilityService.trim(env.get("TS_PAYLOAD_PATH"));
    // Only the exact trimmed value "session" selects session mode; null, blank or any other value
    // falls through to execution mode.
    boolean sessionMode = "session".equals(
        ExecutorUtilityService.trim(env.get("TS_TEST_ENGINE_MODE")));

    // Both modes run synchronously; the value they return becomes the JVM exit code.
    int exit;
    if (sessionMode) {
      exit = new SessionModeService().execute(payloadPath);
    } else {
      exit = new ExecutionModeService().execute(payloadPath);
    }
    System.exit(exit);
  }
}
