/*
 * Posts one recorder step for each device action to the recorder service over HTTP. Each public
 * method names an action and passes its data as name and value pairs to one private method. That
 * method builds an ordered map and posts it to the task's steps endpoint, using the device
 * runner's shared HTTP client. Status codes of 300 or more, and thrown errors, are written to
 * standard error.
 */
package com.draralio.testengine.session;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint;
import com.draralio.testengine.runners.TestDeviceRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records each carried-out action as a step of the recorder (atto) task. Nothing is sent when the
 * recorder URL or the task id is blank, and a failed call is logged, never thrown, so recording
 * can't undo an action the device already did.
 */
public class RecordingService {

    /**
     * Base URL of the recorder service; when it is null or blank, every record call sends nothing.
     */
    private final String attoUrl;

    public RecordingService(String attoUrl) {
        this.attoUrl = attoUrl;
    }

    public void recordTap(String attoTaskId, int x, int y) {
        // Coordinates go as numbers, so x 120 and y 340 post action tap with x 120 and y 340.
        record(attoTaskId, "tap", "x", x, "y", y);
    }

    public void recordDoubleTapCoordinates(String attoTaskId, String testData) {
        record(attoTaskId, "double_tap_on_coordinates", "testData", testData);
    }

    public void recordSwipe(String attoTaskId, List<TapPoint> tapPoints) {
        record(attoTaskId, "swipe", "tapPoints", tapPoints);
    }

    public void recordTapElement(String attoTaskId, MobileElement element) {
        record(attoTaskId, "tap_element", "mobileElement", element);
    }

    public void recordClear(String attoTaskId, MobileElement element) {
        record(attoTaskId, "clear_element", "mobileElement", element);
    }

    public void recordSendKeys(String attoTaskId, MobileElement element, String keys) {
        record(attoTaskId, "send_keys", "mobileElement", element, "keys", keys);
    }

    public void recordByIndexTap(String attoTaskId, String locatorType, String byValue) {
        record(attoTaskId, "search_and_tap", "locatorType", locatorType, "byValue", byValue);
    }

    public void recordByIndexSendKeys(String attoTaskId, String locatorType, String byValue, String keys) {
        record(attoTaskId, "search_and_send_keys", "locatorType", locatorType, "byValue", byValue, "keys", keys);
    }

    public void recordByIndexClear(String attoTaskId, String locatorType, String byValue) {
        record(attoTaskId, "search_and_clear", "locatorType", locatorType, "byValue", byValue);
    }

    public void recordByIndexDoubleTap(String attoTaskId, String locatorType, String byValue) {
        record(attoTaskId, "search_and_double_tap", "locatorType", locatorType, "byValue", byValue);
    }

    public void recordNavigateBack(String attoTaskId) {
        record(attoTaskId, "navigate_back");
    }

    public void recordGoToHome(String attoTaskId) {
        record(attoTaskId, "navigate_home");
    }

    public void recordChangeOrientation(String attoTaskId) {
        record(attoTaskId, "change_orientation");
    }

    public void recordHideKeyboard(String attoTaskId) {
        record(attoTaskId, "hide_keyboard");
    }

    public void recordSwitchToWebview(String attoTaskId, String webview) {
        record(attoTaskId, "switch_to_web_view", "name", webview);
    }

    public void recordSwitchToWindowHandle(String attoTaskId, String handleIndex, String contextName) {
        // handleIndex is sent as the string given, not parsed into a number.
        record(attoTaskId, "switch_to_window_handle", "handleIndex", handleIndex, "contextName", contextName);
    }

    /** Posts {action, name1: value1, ...} to the task's steps. */
    private void record(String attoTaskId, String action, Object... arguments) {
        // The check runs before anything is built, so a blank URL or task id costs nothing and
        // sends nothing.
        if (attoUrl == null || attoUrl.isBlank() || attoTaskId == null || attoTaskId.isBlank()) {
            return;
        }
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("action", action);
        // Arguments alternate name then value, and every public method passes an even count with
        // string names. The LinkedHashMap keeps them in that order after action, and a null value
        // is stored as a null entry.
        for (int i = 0; i < arguments.length; i += 2) {
            step.put((String) arguments[i], arguments[i + 1]);
        }
        // The path is appended to the base URL as it stands, so a base ending in a slash yields a
        // double slash.
        String url = attoUrl + "/api/v1/tasks/" + attoTaskId + "/steps";
        try {
            HttpClient httpClient = TestDeviceRunner.getHttpClient();
            // The empty anonymous subclass is how Jackson's TypeReference captures the response
            // type, here String.
            HttpResponse<String> response = httpClient.post(url, step, new TypeReference<String>() {
            });
            // Any code from 300 up is logged, so redirects count as failures here too.
            if (response.getStatusCode() >= 300) {
                System.err.println("test-engine: recording " + action + " answered " + response.getStatusCode());
            }
        } catch (Exception e) {
            // Catching here keeps a recording error from failing the action the caller already
            // carried out.
            System.err.println("test-engine: recording " + action + " failed: " + e.getMessage());
        }
    }
}
