/*
 * Runs two web test cases in one executor with headless Chrome, then inspects what the recording
 * server stored. It checks each step result with its authorization header, the screenshot uploads,
 * and both case results. The second case fails at its verify step, and the run still exits 0.
 */
package com.draralio.testengine.executor;

import static com.draralio.testengine.executor.StandIns.body;
import static com.draralio.testengine.executor.StandIns.env;
import static com.draralio.testengine.executor.StandIns.received;
import static com.draralio.testengine.executor.StandIns.step;
import static com.draralio.testengine.executor.StandIns.testCase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExecutionRunTest {

    @Test
    void webRunReportsEachStepItsScreenshotAndTheTestCaseResults() throws Exception {
        String agent = StandIns.agent();
        // Case 202 verifies out against Hello before any click, so step 6 fails and step 7 is
        // never reported.
        Path payload = StandIns.payload(agent, "WEB_APPLICATION", List.of(
                testCase(201, step(1, "navigate", null, StandIns.page()), step(2, "type", "name", "Ada"),
                        step(3, "click", "greet", null), step(4, "verify_text", "out", "Hello Ada")),
                testCase(202, step(5, "navigate", null, StandIns.page()), step(6, "verify_text", "out", "Hello"),
                        step(7, "click", "greet", null))),
                StandIns.headlessChrome(), Map.of());

        StandIns.Run run = StandIns.start(env("executor", payload));
        assertEquals(0, run.exit(120), run.output());

        // received returns a new mutable list, so the second case's results can be appended in
        // order.
        List<JsonNode> stepResults = received(agent + "/test_case_results/201/step_results");
        stepResults.addAll(received(agent + "/test_case_results/202/step_results"));
        List<String> steps = new ArrayList<>();
        for (JsonNode request : stepResults) {
            // The bearer token is the payload's jwtApiKey, which is "jwt-" plus the agent id.
            assertEquals("Bearer jwt-" + agent, request.get("authorization").asText());
            steps.add(body(request).get("stepId") + ":" + body(request).get("result").asText());
        }
        // Step 7 is missing because nothing after the failed step 6 is reported.
        assertEquals(List.of("1:SUCCESS", "2:SUCCESS", "3:SUCCESS", "4:SUCCESS", "5:SUCCESS", "6:FAILURE"), steps);

        List<JsonNode> screenshots = received(agent + "/step_results/");
        // Keeps only the screenshot uploads among the requests under step_results.
        screenshots.removeIf(request -> !request.get("path").asText().endsWith("/screenshot"));
        // One screenshot for each of the six reported steps.
        assertEquals(6, screenshots.size());
        assertTrue(body(screenshots.get(0)).get("screenshot").asText().startsWith("iVBOR"), "a PNG in base64");

        assertEquals("SUCCESS", StandIns.caseResult(agent, 201).get("result").asText());
        JsonNode failed = StandIns.caseResult(agent, 202);
        assertEquals("FAILURE", failed.get("result").asText());
        assertTrue(failed.get("message").asText().contains("expected text 'Hello'"), failed.toString());
    }
}
