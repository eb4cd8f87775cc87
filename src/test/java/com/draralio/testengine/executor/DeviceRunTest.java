package com.draralio.testengine.executor;

import static com.draralio.testengine.executor.StandIns.body;
import static com.draralio.testengine.executor.StandIns.env;
import static com.draralio.testengine.executor.StandIns.received;
import static com.draralio.testengine.executor.StandIns.step;
import static com.draralio.testengine.executor.StandIns.testCase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Android runs on the device host stand-in, addressed by the agent's own hostname. */
class DeviceRunTest {

    /**
     * envSettings in more replaces the payload's default envSettings as a whole. The ports are
     * those of RECORDING and APPIUM, and only the host parts vary.
     */
    private static Path androidPayload(String agent, String serverHost, String appiumHost) throws Exception {
        return StandIns.payload(agent, "ANDROID_NATIVE", List.of(testCase(301,
                step(1, "click", "login", null), step(2, "type", "username", "ada"),
                step(3, "verify_text", "status", "Ready"))), StandIns.stubDevice(),
                Map.of("envSettings", Map.of("os", "ANDROID", "serverUrl", "http://" + serverHost + ":8089"),
                        "shared_resources", Map.of("appium_url", "http://" + appiumHost + ":4723")));
    }

    @Test
    void androidRunActsOnTheDeviceAndReportsSuccess() throws Exception {
        String agent = StandIns.agent();
        long appiumLogStart = Files.size(StandIns.APPIUM_LOG);
        // Both the server host and TS_LOCALHOST_NAME are agent.corp.local, while Appium is
        // addressed as agent.
        StandIns.Run run = StandIns.start(env("executor", androidPayload(agent, "agent.corp.local", "agent"),
                "TS_LOCALHOST_NAME", "agent.corp.local"));
        assertEquals(0, run.exit(120), run.output());

        JsonNode result = StandIns.caseResult(agent, 301);
        assertEquals("SUCCESS", result.get("result").asText(), result.toString());
        // One step result for each of the three steps.
        assertEquals(3, received(agent + "/test_case_results/301/step_results").size());
        // Index 1 is the second stored post, the result of the type step.
        assertEquals("SUCCESS", body(received(agent + "/test_case_results/301/step_results").get(1))
                .get("result").asText());

        String appiumLog = StandIns.appiumLogSince(appiumLogStart);
        assertTrue(appiumLog.contains("Calling AppiumDriver.click()"), appiumLog);
        // Step 2's typed text reaches the device as setValue with ada.
        assertTrue(appiumLog.contains("Calling AppiumDriver.setValue() with args: [\"ada\""), appiumLog);
    }

    @Test
    void otherNamesResolveAsBefore() throws Exception {
        // The server host is corp and Appium is addressed as localhost, while TS_LOCALHOST_NAME
        // stays agent.corp.local.
        StandIns.Run run = StandIns.start(env("executor", androidPayload(StandIns.agent(), "corp", "localhost"),
                "TS_LOCALHOST_NAME", "agent.corp.local"));
        assertEquals(1, run.exit(120), run.output());
        // The run gets as far as opening the environment result before failing.
        assertTrue(run.output().contains(" opened for environment result"), "localhost reached the device host");
        assertTrue(run.output().contains("run failed: corp"), run.output());
    }
}
