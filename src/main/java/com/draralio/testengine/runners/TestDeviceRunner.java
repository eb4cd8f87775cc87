/*
 * run first stores this runner's environment and client in static fields, which DriverManager
 * reads to open the driver, then walks the test cases in order until one ends STOPPED. Each step
 * passes through gate; in debug mode that consults DebuggerStateService and
 * DebugPointManagerService and publishes PAUSED and RESUMED events. runStep then performs the step
 * on the current driver, posts its result and queues the screenshot upload on a thread pool.
 * Results go to agent URLs built from TestEngineConfig's cloud server URL and the request's agent
 * UUID. mobileDebugging tracks the current step, step result ids and status per tenant and test
 * case result.
 */
package com.draralio.testengine.runners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.testengine.TestEngineConfig;
import com.draralio.testengine.constants.DriverSessionType;
import com.draralio.testengine.drivers.DriverManager;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.EnvironmentSettings;
import com.draralio.testengine.entity.ResultConstant;
import com.draralio.testengine.entity.TestCaseEntity;
import com.draralio.testengine.entity.TestStepEntity;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.service.DriverSessionsService;
import com.draralio.testengine.service.debugger.DebugPointManagerService;
import com.draralio.testengine.service.debugger.MobileDebuggingService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventRetrievalService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;
import com.draralio.testengine.thread.ThreadPoolManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.context.ApplicationContext;

/**
 * Runs the environment's test cases on one driver and reports each step and test case result to
 * the cloud server. A failed step fails its test case and ends it; failed tests end the run
 * normally, only an engine failure (no driver, no cloud server) throws. In a debug run each step
 * first passes the debugger's gate.
 */
public class TestDeviceRunner {

    /**
     * Static, so DriverManager can reach the running environment. A runner started later
     * overwrites it for everyone.
     */
    private static volatile EnvironmentEntity runnerEnvironmentEntity;
    /**
     * Static copy of the client for code outside this instance; the runner itself uses the client
     * field.
     */
    private static volatile HttpClient httpClient;

    private final EnvironmentEntity environment;
    private final HttpClient client;
    private final DriverSessionRequest driverSessionRequest;
    private final DriverSessionsService driverSessionsService;
    private final MobileDebuggingService mobileDebugging;
    /**
     * Passed as the tenant argument of every mobileDebugging call.
     */
    private final String tenant;
    /**
     * Replaced on a debugger restart, so it always holds the driver of the current attempt.
     */
    private DriverManager driverManager;
    /**
     * Set when the last gate returned STEP_OVER, so the next step pauses again.
     */
    private boolean stepOverPending;

    public TestDeviceRunner(EnvironmentEntity environment, HttpClient client,
                            DriverSessionRequest driverSessionRequest, DriverSessionsService driverSessionsService,
                            ApplicationContext context) {
        this.environment = environment;
        this.client = client;
        this.driverSessionRequest = driverSessionRequest;
        this.driverSessionsService = driverSessionsService;
        // Fetched once here, so a missing bean fails construction rather than the run.
        this.mobileDebugging = context.getBean(MobileDebuggingService.class);
        this.tenant = String.valueOf(environment.getTenantId());
    }

    public static void setRunnerEnvironmentEntity(EnvironmentEntity environment) {
        runnerEnvironmentEntity = environment;
    }

    public static EnvironmentEntity getRunnerEnvironmentEntity() {
        return runnerEnvironmentEntity;
    }

    public static void updateHttpClient(HttpClient client) {
        httpClient = client;
    }

    public static HttpClient getHttpClient() {
        return httpClient;
    }

    public void run() throws Exception {
        // Registered before openDriver, because DriverManager reads settings and capabilities from
        // this static entity.
        setRunnerEnvironmentEntity(environment);
        updateHttpClient(client);
        // Outside the try, so if opening fails, the exception leaves run with no quit and no
        // FINISHED event.
        openDriver();
        try {
            List<TestCaseEntity> testCases = environment.getTestCases() == null ? List.of() : environment.getTestCases();
            // Failed test cases do not stop the loop. Only a debugger stop ends the run early,
            // leaving the later cases unrun and unreported.
            for (TestCaseEntity testCase : testCases) {
                if (runTestCase(testCase) == ResultConstant.STOPPED) {
                    break;
                }
            }
        } finally {
            // Quits whichever driver this runner holds now, including one reopened by a restart.
            driverManager.quit();
            // Sent on every exit from the loop, including a thrown exception, so a debugger client
            // sees the run end.
            DebuggerEventRetrievalService.publish("FINISHED", null, null, null);
            // The run is over: its event streams end cleanly rather than being cut with the server.
            DebuggerEventRetrievalService.cancelAllStreams();
        }
    }

    private void openDriver() throws Exception {
        EnvironmentSettings settings = environment.getEnvSettings();
        ApplicationType applicationType = environment.getApplicationType();
        // os wins over platform. If both are null, the platform is null and no iOS ports are
        // added.
        driverManager = DriverManager.getDriverManager(applicationType,
                settings.getOs() != null ? settings.getOs() : settings.getPlatform(),
                environment.getEnvironmentResultId(), DriverSessionType.ENVIRONMENT_SESSION);
        // The debug session gets the driver just opened, read back from DriverManager's current
        // field. After a restart, a new session is created for the new driver.
        if (environment.isDebugMode()) {
            driverSessionsService.createDebugSession(DriverManager.getRemoteWebDriver(), driverSessionRequest);
        }
    }

    private ResultConstant runTestCase(TestCaseEntity testCase) throws Exception {
        // Key for every result post and debugger call of this case.
        Long resultId = testCase.getTestCaseResultId();
        List<TestStepEntity> steps = testCase.getTestSteps() == null ? List.of() : testCase.getTestSteps();
        ResultConstant result = ResultConstant.SUCCESS;
        // Stays empty unless a step failed or the debugger stopped the case.
        String message = "";
        for (int i = 0; i < steps.size(); i++) {
            TestStepEntity step = steps.get(i);
            // Set before the gate, so a paused run names the step it is paused at.
            mobileDebugging.setCurrentExecutingStep(tenant, resultId, step.getId());
            Command command = gate(resultId, step);
            if (command == Command.STOP) {
                // A stop reports the case as STOPPED and makes run skip all later cases.
                result = ResultConstant.STOPPED;
                message = "stopped by the debugger";
                break;
            }
            if (command == Command.RESTART) {
                // A restart quits and reopens the driver and sets i to -1, so the loop's i++
                // starts again at step 0. For example, a restart at step 3 reruns steps 0 to 2.
                // Results already posted for those steps stay posted.
                driverManager.quit();
                openDriver();
                i = -1;
                continue;
            }
            if (command == Command.SKIP_OVER) {
                // A skipped step runs nothing and posts no step result.
                continue;
            }
            String failure = runStep(resultId, step);
            // The first failing step ends the case, and later steps are neither run nor reported.
            if (failure != null) {
                result = ResultConstant.FAILURE;
                message = failure;
                break;
            }
        }
        // Set once per case after the loop. The result is SUCCESS when every step passed or was
        // skipped, including a case with no steps.
        mobileDebugging.setExecutionStatus(tenant, resultId, result);
        // A bad status is only logged, but an IOException here propagates out of run after its
        // finally block.
        putTestCaseResult(resultId, result, message);
        return result;
    }

    /**
     * Outside a debug run every step just runs. In one, a stop or restart asked for meanwhile is
     * taken here, and the run pauses at a debug point, on an asked-for pause, or after a step over,
     * until the debugger says how to go on.
     */
    private Command gate(Long resultId, TestStepEntity step) throws InterruptedException {
        if (!environment.isDebugMode()) {
            return Command.RESUME;
        }
        // Any non-null command taken here bypasses the pause check below.
        Command command = DebuggerStateService.takeCommand();
        // Non-short-circuit, so a pause asked for is used up by this pause and not held over.
        if (command == null && (stepOverPending | DebugPointManagerService.isDebugPoint(step.getId())
                | DebuggerStateService.takePauseRequest())) {
            // PAUSED and RESUMED bracket the wait, so a client sees the pause even while
            // awaitCommand blocks.
            DebuggerEventRetrievalService.publish("PAUSED", resultId, step.getId(), null);
            // Blocks until the debugger answers. An InterruptedException from here passes up
            // through runTestCase and run.
            command = DebuggerStateService.awaitCommand();
            DebuggerEventRetrievalService.publish("RESUMED", resultId, step.getId(), null);
        }
        // Recomputed at every debug gate: STEP_OVER arms a pause at the next step, and any other
        // command disarms it. For example, STEP_OVER at step 2 pauses at step 3 even without a
        // debug point there.
        stepOverPending = command == Command.STEP_OVER;
        // A null command means nothing was asked for, and the step carries on as RESUME.
        return command == null ? Command.RESUME : command;
    }

    /** Runs one step and reports it; the failure message, or null when the step passed. */
    private String runStep(Long resultId, TestStepEntity step) throws IOException {
        // STEP_STARTED goes out before the driver is touched, and STEP_FINISHED only after the
        // result is posted.
        DebuggerEventRetrievalService.publish("STEP_STARTED", resultId, step.getId(), null);
        // Read from DriverManager each time, so a step after a restart uses the new driver.
        RemoteWebDriver driver = DriverManager.getRemoteWebDriver();
        String failure;
        try {
            failure = perform(driver, step);
        } catch (Exception e) {
            // Any exception from the driver or the locator becomes a failure string of the class's
            // simple name and the first line of its message, for example NoSuchElementException:
            // no such element.
            failure = e.getClass().getSimpleName() + ": " + firstLine(e.getMessage());
        }
        ResultConstant result = failure == null ? ResultConstant.SUCCESS : ResultConstant.FAILURE;
        // Taken for passed and failed steps alike; a failed capture only means no upload.
        String screenshot = screenshot(driver);
        // The message is empty for a pass. An IOException here skips STEP_FINISHED and propagates
        // out of the run.
        String stepResultId = postStepResult(resultId, step.getId(), result, failure == null ? "" : failure);
        mobileDebugging.addStepResultId(tenant, resultId, stepResultId);
        mobileDebugging.setExecutionStatus(tenant, resultId, result);
        if (screenshot != null && stepResultId != null) {
            // The upload runs on the SCREENSHOT_UPLOAD pool, so the next step does not wait for
            // it.
            ThreadPoolManager.submit("SCREENSHOT_UPLOAD", () -> uploadScreenshot(stepResultId, screenshot));
        }
        DebuggerEventRetrievalService.publish("STEP_FINISHED", resultId, step.getId(), result);
        return failure;
    }

    private String perform(RemoteWebDriver driver, TestStepEntity step) {
        // A null action becomes empty and so falls to default as unknown.
        String action = step.getAction() == null ? "" : step.getAction();
        switch (action) {
            // navigate takes the test data as the URL and uses no locator.
            case "navigate" -> driver.get(step.getTestData());
            case "click" -> element(driver, step).click();
            case "type" -> element(driver, step).sendKeys(step.getTestData());
            case "verify_text" -> {
                String text = element(driver, step).getText();
                // Objects.equals compares exactly, so any difference in case or whitespace fails
                // the step.
                if (!Objects.equals(text, step.getTestData())) {
                    return "expected text '" + step.getTestData() + "' but found '" + text + "'";
                }
            }
            default -> {
                return "unknown action '" + action + "'";
            }
        }
        // Null means the action ran without failure.
        return null;
    }

    private WebElement element(RemoteWebDriver driver, TestStepEntity step) {
        // Every type other than WEB_APPLICATION, WINDOWS_DESKTOP included, gets Appium's
        // strategies.
        boolean nativeApp = environment.getApplicationType() != ApplicationType.WEB_APPLICATION;
        // A null locator type makes getType return null and this call throw, which runStep records
        // as a failed step.
        return driver.findElement(FindByType.getType(step.getLocatorType()).toBy(step.getLocatorValue(), nativeApp));
    }

    private static String screenshot(RemoteWebDriver driver) {
        try {
            // The Base64 text is what uploadScreenshot sends in its JSON body.
            return driver.getScreenshotAs(OutputType.BASE64);
        } catch (Exception e) {
            System.err.println("test-engine: step screenshot failed: " + firstLine(e.getMessage()));
            return null;
        }
    }

    private static String firstLine(String message) {
        // Keeps failure and log text to one line. For example, a two-line message gives just its
        // first line, and null gives an empty string.
        return message == null ? "" : message.lines().findFirst().orElse("");
    }

    private String agentUrl() {
        // Reads the cloud server URL on every call, so it must be set in TestEngineConfig before
        // the first result is posted.
        return TestEngineConfig.getInstance().getCloudServerUrl() + "/api/agents/"
                + driverSessionRequest.getAgentUUID();
    }

    private String authorization() {
        // The same header goes on every step result post, test case put and screenshot upload.
        return "Bearer " + driverSessionRequest.getJwtApiKey();
    }

    /** The id the cloud server gives the step result, or null when it gives none. */
    private String postStepResult(Long resultId, Long stepId, ResultConstant result, String message)
            throws IOException {
        // Map.of throws NullPointerException on a null value, so a step with a null id fails here.
        HttpResponse<Map<String, Object>> response = client.post(
                agentUrl() + "/test_case_results/" + resultId + "/step_results",
                Map.of("stepId", stepId, "result", result, "message", message),
                new TypeReference<Map<String, Object>>() {
                }, authorization());
        checkStatus("step result", response);
        Object id = response.getResponseEntity() == null ? null : response.getResponseEntity().get("id");
        // A numeric id such as 42 comes back as the string 42, ready for the screenshot URL.
        return id == null ? null : String.valueOf(id);
    }

    private void putTestCaseResult(Long resultId, ResultConstant result, String message) throws IOException {
        // The answer is read as text, and only its status is checked.
        HttpResponse<String> response = client.put(agentUrl() + "/test_case_results/" + resultId,
                Map.of("result", result, "message", message), new TypeReference<String>() {
                }, authorization());
        checkStatus("test case result", response);
    }

    /**
     * Runs on a pool thread after runStep has returned, so a failure is only logged and never
     * changes the step's result.
     */
    private void uploadScreenshot(String stepResultId, String screenshot) {
        try {
            HttpResponse<String> response = client.post(agentUrl() + "/step_results/" + stepResultId + "/screenshot",
                    Map.of("screenshot", screenshot), new TypeReference<String>() {
                    }, authorization());
            checkStatus("screenshot", response);
        } catch (IOException e) {
            System.err.println("test-engine: screenshot upload failed: " + e.getMessage());
        }
    }

    private static void checkStatus(String what, HttpResponse<?> response) {
        // Only logs, so a 3xx, 4xx or 5xx answer fails no step, test case or run. For example, a
        // 500 on a step result prints test-engine: step result answered 500.
        if (response.getStatusCode() >= 300) {
            System.err.println("test-engine: " + what + " answered " + response.getStatusCode());
        }
    }
}
