/*
 * Starts one session-mode executor for the whole class in open and destroys it in close. Every
 * test except the Windows one drives that same executor through the recorder server it announces.
 * Tests may run in any order, so each one checks the shared Appium log only from the offset it
 * records first, and uses random task ids or media names to pick out its own requests on the
 * recording server. The Windows test starts and destroys its own executor under a separate agent
 * id.
 */
package com.draralio.testengine.executor;

import static com.draralio.testengine.executor.StandIns.body;
import static com.draralio.testengine.executor.StandIns.call;
import static com.draralio.testengine.executor.StandIns.received;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One session-mode executor on the Android stand-in, driven over its HTTPS recorder server. */
class SessionModeTest {

    /**
     * Shared by the tests that use the class-wide executor.
     */
    private static final String AGENT = StandIns.agent();
    private static StandIns.Run session;
    private static String recorder;
    private static String base;

    /**
     * The payload has no test cases. The TLS paths are required in session mode, and the callback
     * points at the recording server so the announcement is stored and can be read back.
     */
    static StandIns.Run startSession(String agent, String applicationType, Map<String, Object> more,
                                     String callback) throws Exception {
        Path payload = StandIns.payload(agent, applicationType, List.of(), StandIns.stubDevice(), more);
        return StandIns.start(StandIns.tls(StandIns.env("session", payload, "TS_SESSION_ID", "session-" + agent,
                "TS_STARTER_CALLBACK", StandIns.RECORDING + callback)));
    }

    @BeforeAll
    static void open() throws Exception {
        session = startSession(AGENT, "ANDROID_NATIVE", Map.of("shared_resources",
                Map.of("appium_url", StandIns.APPIUM, "atto_url", StandIns.RECORDING)), "/callback/" + AGENT);
        // The recorder port is read from the announcement the executor posted to its callback.
        recorder = "https://127.0.0.1:" + StandIns.announcedPort("/callback/" + AGENT, "recorder-http");
        base = recorder + "/api/v2/session_actions/s1";
    }

    @AfterAll
    static void close() {
        // Ends the executor without waiting for it to exit.
        session.process().destroy();
    }

    /**
     * Fails the test with the response body as the message unless the answer is 200, then parses
     * the body as JSON.
     */
    private static JsonNode json(String method, String url, String body) throws Exception {
        var response = call(method, url, body);
        assertEquals(200, response.statusCode(), response.body());
        return StandIns.JSON.readTree(response.body());
    }

    @Test
    void sessionStartsReportsAndAnnouncesItsTlsRecorder() throws Exception {
        // The first session report for mobileSessionId 42.
        JsonNode started = body(StandIns.await(AGENT + "/mobile_inspections/42", r -> true));
        assertEquals("STARTED", started.get("status").asText());
        String webDriverSession = started.get("sessionId").asText();
        assertTrue(Files.readString(StandIns.APPIUM_LOG).contains(webDriverSession), "the stand-in's session id");
        // exec_uuid in the announcement carries TS_SESSION_ID.
        assertEquals("session-" + AGENT, body(received("/callback/" + AGENT).get(0)).get("exec_uuid").asText());
        assertEquals(200, call("GET", base + "/get_orientation", null).statusCode());
    }

    @Test
    void withoutTheCertSessionModeExits2() throws Exception {
        // No TLS paths are set.
        Path payload = StandIns.payload(StandIns.agent(), "ANDROID_NATIVE", List.of(), StandIns.stubDevice(), Map.of());
        StandIns.Run run = StandIns.start(StandIns.env("session", payload));
        assertEquals(2, run.exit(60), run.output());
        assertTrue(run.output().contains("requires the starter cert"), run.output());
    }

    @Test
    void actionsRunOnTheDeviceAndAreRecordedUnderTheTask() throws Exception {
        // A random task id means the step posts under /api/v1/tasks/<task>/steps come only from
        // this test.
        String task = UUID.randomUUID().toString();
        long logStart = Files.size(StandIns.APPIUM_LOG);
        assertEquals(202, call("POST", base + "/tap?attoTaskId=" + task, "{\"x\":10,\"y\":20}").statusCode());
        assertEquals(202, call("POST", base + "/search_and_send_keys?attoTaskId=" + task,
                "{\"locatorType\":\"ID\",\"byValue\":\"username\",\"keys\":\"ada\"}").statusCode());
        assertEquals(202, call("GET", base + "/navigate/back?attoTaskId=" + task, null).statusCode());
        // Without attoTaskId the action still runs but is not recorded.
        assertEquals(202, call("POST", base + "/hide_keyboard", null).statusCode());
        // Searching for an element that is missing does not return 202, and the step is not
        // recorded.
        assertNotEquals(202, call("POST", base + "/search_and_tap?attoTaskId=" + task,
                "{\"locatorType\":\"ID\",\"byValue\":\"missing\"}").statusCode());

        String log = StandIns.appiumLogSince(logStart);
        assertTrue(log.contains("Calling AppiumDriver.performActions()"), log);
        assertTrue(log.contains("Calling AppiumDriver.setValue() with args: [\"ada\""), log);
        assertTrue(log.contains("[\"mobile: pressKey\",[{\"keycode\":4}]"), log);
        assertTrue(log.contains("[\"mobile: hideKeyboard\""), log);

        List<String> steps = received("/api/v1/tasks/" + task + "/steps").stream()
                .map(r -> r.get("body").asText()).toList();
        // Exactly the three successful task-tagged actions are recorded, in order. navigate/back
        // is recorded as the action navigate_back.
        assertEquals(List.of("{\"action\":\"tap\",\"x\":10,\"y\":20}",
                "{\"action\":\"search_and_send_keys\",\"locatorType\":\"ID\",\"byValue\":\"username\",\"keys\":\"ada\"}",
                "{\"action\":\"navigate_back\"}"), steps);
    }

    @Test
    void inspectorReadsTheScreenAndFindsUniqueLocators() throws Exception {
        assertEquals(StandIns.JSON.readTree("{\"width\":1080,\"height\":1920}"),
                json("GET", base + "/screen_dimensions", null));

        // The form is the first child of the root's first child, and login is its third child.
        JsonNode form = json("GET", base + "/page_source", null).get("children").get(0).get("children").get(0);
        JsonNode login = form.get("children").get(2);
        assertEquals("MockButton", login.get("type").asText());
        assertEquals(40, login.get("x").asInt());
        assertEquals(520, login.get("y").asInt());
        // Searching by the element's own xpath returns a node equal to it.
        JsonNode byXpath = json("GET", base + "/find_elements?locatorType=XPATH&byValue="
                + URLEncoder.encode(login.get("xpath").asText(), StandardCharsets.UTF_8), null);
        assertEquals(login, byXpath.get(0));
        assertEquals(400, call("GET", base + "/find_elements?locatorType=BOGUS&byValue=x", null).statusCode());

        // The first value is the id-based xpath. Every value is checked to find exactly one
        // element, the login button.
        JsonNode xpaths = json("POST", base + "/unique_xpath", login.toString()).get("values");
        assertEquals("//MockButton[@id=\"login\"]", xpaths.get(0).asText());
        for (JsonNode xpath : xpaths) {
            JsonNode found = json("GET", base + "/find_elements?locatorType=XPATH&byValue="
                    + URLEncoder.encode(xpath.asText(), StandardCharsets.UTF_8), null);
            assertEquals(1, found.size(), xpath.asText());
            assertEquals(login.get("xpath"), found.get(0).get("xpath"));
        }
        assertEquals("[\"type == 'MockButton' AND name == 'Login'\"]",
                json("POST", base + "/unique_predicate_string", login.toString()).get("values").toString());
        // Changing the name from Login to Username gives a description with no unique chain, so no
        // values come back.
        JsonNode notUnique = StandIns.JSON.readTree(login.toString().replace("\"Login\"", "\"Username\""));
        assertEquals(0, json("POST", base + "/unique_ios_chain", notUnique.toString()).get("values").size());

        assertEquals("[{\"name\":\"WEBVIEW_1\"}]", json("GET", base + "/find_web_views", null).toString());
        assertEquals("[{\"contextName\":\"WEBVIEW_1\",\"windowHandles\":[\"1\"]}]",
                json("GET", base + "/find_window_handles", null).toString());
        assertEquals(202, call("POST", base + "/switch_to_window_handle?handleIndex=0&contextName=WEBVIEW_1",
                null).statusCode());
        assertEquals(202, call("POST", base + "/switch_to_web_view?name=NATIVE_APP", null).statusCode());
    }

    @Test
    void appControlReachesTheDevice() throws Exception {
        // A random file name means received("/media/" + media) counts only this test's download.
        String media = UUID.randomUUID() + ".png";
        long logStart = Files.size(StandIns.APPIUM_LOG);
        assertEquals(202, call("POST", base + "/launchapp?packageName=com.example&activityName=.Main", null)
                .statusCode());
        assertEquals(202, call("POST", base + "/installapp", "{\"appPath\":\"/apps/demo.apk\",\"executionLab\":\"local\"}")
                .statusCode());
        assertEquals(202, call("POST", base + "/scan_image?mediaUrl=" + StandIns.RECORDING + "/media/" + media, null)
                .statusCode());
        String log = StandIns.appiumLogSince(logStart);
        assertTrue(log.contains("[\"mobile: startActivity\",[{\"intent\":\"com.example/.Main\"}]"), log);
        assertTrue(log.contains("[\"mobile: installApp\"") && log.contains("\"appPath\":\"/apps/demo.apk\""), log);
        // The image is the stand-in's answer {"id":...}, pushed base64-encoded.
        String image = Base64.getEncoder().encodeToString("{\"id\":\"".getBytes(StandardCharsets.UTF_8));
        // Base64 turns each 3 bytes into 4 characters, so the first 8 characters cover the first 6
        // bytes of {"id":" and don't depend on anything that follows.
        assertTrue(log.contains("\"payload\":\"" + image.substring(0, 8))
                && log.contains("\"remotePath\":\"/sdcard/Pictures/" + media + "\""), log);
        assertEquals(1, received("/media/" + media).size());

        long failedStart = Files.size(StandIns.APPIUM_LOG);
        // The same media path on the APPIUM address answers 404, so the scan fails with 500 and
        // nothing is pushed.
        assertEquals(500, call("POST", base + "/scan_image?mediaUrl=" + StandIns.APPIUM + "/media/" + media, null)
                .statusCode(), "the media URL answers 404");
        assertFalse(StandIns.appiumLogSince(failedStart).contains("mobile: pushFile"), "nothing pushed");
    }

    @Test
    void mobileAiRunsOneNamedActionOnTheSession() throws Exception {
        String execute = recorder + "/agent/api/v1/mobile_ai/execute";
        long logStart = Files.size(StandIns.APPIUM_LOG);
        assertEquals("{\"action\":\"tap\",\"result\":null}",
                json("POST", execute, "{\"action\":\"tap\",\"arguments\":{\"x\":5,\"y\":6}}").toString());
        JsonNode chain = json("POST", execute, "{\"action\":\"get_unique_ios_chain\","
                + "\"arguments\":{\"mobileElement\":{\"type\":\"MockButton\",\"xpath\":\"/AppiumAUT/app[1]/MockListView[1]/MockButton[1]\","
                + "\"attributes\":{\"name\":\"Login\"}}}}");
        // The chain result is wrapped under result.values.
        assertEquals("[\"**/MockButton[`name == 'Login'`]\"]", chain.get("result").get("values").toString());
        // An unknown action name is rejected with 400.
        assertEquals(400, call("POST", execute, "{\"action\":\"fly_away\"}").statusCode());
        String log = StandIns.appiumLogSince(logStart);
        assertTrue(log.contains("Calling AppiumDriver.performActions()"), log);
    }

    @Test
    void windowsSessionListsTopLevelWindowsAndSwitchesToOne() throws Exception {
        String agent = StandIns.agent();
        // A second executor with its own agent id and callback path, so its announcement and
        // session report don't mix with the shared executor's.
        StandIns.Run windows = startSession(agent, "WINDOWS_DESKTOP", Map.of("shared_resources",
                Map.of("windows", Map.of("winappdriver_url", StandIns.APPIUM))), "/callback/" + agent);
        try {
            String actions = "https://127.0.0.1:" + StandIns.announcedPort("/callback/" + agent, "recorder-http")
                    + "/api/v2/session_actions/root";
            assertEquals("[\"Notepad\",\"Calculator\"]", json("GET", actions + "/opened_applications", null).toString());
            String root = body(StandIns.await(agent + "/mobile_inspections/42", r -> true)).get("sessionId").asText();
            long logStart = Files.size(StandIns.APPIUM_LOG);
            assertEquals(202, call("POST", actions + "/switch_application", "{\"applicationName\":\"Calculator\"}")
                    .statusCode());
            json("GET", actions + "/screen_dimensions", null);
            String log = StandIns.appiumLogSince(logStart);
            // Switching applications passes the chosen window to the device host as
            // appTopLevelWindow.
            assertTrue(log.contains("\"appTopLevelWindow\":\"3c4d\""), log);
            String call = "Calling AppiumDriver.getWindowRect() with args: [\"";
            // Takes the session id after the last getWindowRect call, which is the one
            // screen_dimensions made. It reads as many characters as the root id has.
            String session = log.substring(log.lastIndexOf(call) + call.length()).substring(0, root.length());
            assertNotEquals(root, session, "later commands go to the application's session");
        } finally {
            windows.process().destroy();
        }
    }
}
