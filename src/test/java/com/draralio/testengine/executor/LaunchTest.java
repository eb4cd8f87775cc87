/*
 * Launches the executor with invalid settings and expects exit code 2 with the validator's message
 * in its output. Each case starts a new process through StandIns.start. Because start strips
 * inherited TS_ variables, each case sees only the variables it passes.
 */
package com.draralio.testengine.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LaunchTest {

    /**
     * The 60-second limit keeps a hanging executor from blocking the test. Exit asserts and kills
     * the process if it doesn't finish in time.
     */
    private static void assertExit2(Map<String, String> env, String message) throws Exception {
        StandIns.Run run = StandIns.start(env);
        assertEquals(2, run.exit(60), run.output());
        assertTrue(run.output().contains(message), run.output());
    }

    @Test
    void badModeOrMissingPayloadPathExits2WithTheValidatorsMessage() throws Exception {
        assertExit2(Map.of("TS_TEST_ENGINE_MODE", "bogus", "TS_PAYLOAD_PATH", "/tmp/p.json"),
                "must be 'executor' or 'session' (got 'bogus')");
        // With no TS_PAYLOAD_PATH, the mode alone is not enough.
        assertExit2(Map.of("TS_TEST_ENGINE_MODE", "executor"), "TS_PAYLOAD_PATH is required");
    }

    @Test
    void missingPayloadExits2WithPayloadErrorInEachMode() throws Exception {
        // A missing payload file is reported the same way in both modes.
        for (String mode : new String[] {"executor", "session"}) {
            assertExit2(Map.of("TS_TEST_ENGINE_MODE", mode, "TS_PAYLOAD_PATH", "/nonexistent.json"), "payload error");
        }
    }
}
