package com.draralio.testengine.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LaunchTest {

    private static void assertExit2(Map<String, String> env, String message) throws Exception {
        StandIns.Run run = StandIns.start(env);
        assertEquals(2, run.exit(60), run.output());
        assertTrue(run.output().contains(message), run.output());
    }

    @Test
    void badModeOrMissingPayloadPathExits2WithTheValidatorsMessage() throws Exception {
        assertExit2(Map.of("TS_PAYLOAD_PATH", "/tmp/p.json"), "must be 'executor' or 'session' (got '')");
        for (String mode : new String[] {"bogus", "Executor"}) {
            assertExit2(Map.of("TS_TEST_ENGINE_MODE", mode, "TS_PAYLOAD_PATH", "/tmp/p.json"),
                    "(got '" + mode + "')");
        }
        assertExit2(Map.of("TS_TEST_ENGINE_MODE", "executor"), "TS_PAYLOAD_PATH is required");
    }

    @Test
    void missingOrUnreadablePayloadExits2WithPayloadError() throws Exception {
        Path notJson = Files.writeString(Files.createTempFile("payload", ".json"), "not json {");
        for (String mode : new String[] {"executor", "session"}) {
            assertExit2(new HashMap<>(Map.of("TS_TEST_ENGINE_MODE", mode, "TS_PAYLOAD_PATH", "/nonexistent.json")),
                    "payload error");
            assertExit2(StandIns.env(mode, notJson), "payload error");
        }
    }
}
