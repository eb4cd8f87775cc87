package com.draralio.testengine.executor.session;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.server.annotation.Blocking;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Param;
import com.linecorp.armeria.server.annotation.ProducesJson;
import com.linecorp.armeria.server.annotation.Put;
import com.linecorp.armeria.server.annotation.RequestObject;
import com.draralio.testengine.exceptions.TestEngineException;
import com.draralio.testengine.service.debugger.DebugPointManagerService;
import com.draralio.testengine.service.debugger.MobileDebuggingService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventRetrievalService;
import com.draralio.testengine.service.debugger.listener.DetachHandlerService;
import com.draralio.testengine.service.debugger.listener.PauseOnDemandEventHandlerService;
import com.draralio.testengine.service.debugger.listener.RestartSessionHandlerService;
import com.draralio.testengine.service.debugger.listener.ResumeEventHandlerService;
import com.draralio.testengine.service.debugger.listener.SkipOverEventHandlerService;
import com.draralio.testengine.service.debugger.listener.StepOverEventHandlerService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

import java.util.concurrent.Callable;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Armeria annotated REST service (mounted at /agent/api/v1/device_sessions on
 * the executor's debugger gRPC server) that drives the debug lifecycle:
 * resume, pause, step-over, skip-over, stop, restart, breakpoint updates and
 * page-context capture.
 */
public final class ExecutorDeviceSessionsService {

    /**
     * Only stop and currentStep use this; the other endpoints call static handlers directly.
     */
    private final MobileDebuggingService mobileDebugging;

    public ExecutorDeviceSessionsService(MobileDebuggingService mobileDebugging) {
        this.mobileDebugging = mobileDebugging;
    }

    /** Resume execution from the paused step (stepId path segment may be "null"). */
    @Blocking
    @Get("/resume_execution/{stepId}")
    public HttpResponse resume(@Param("stepId") String stepId) {
        // parseStepId runs before the handler, so a non-numeric segment other than "null" fails
        // the request before resume is attempted.
        ResumeEventHandlerService.handleResume(parseStepId(stepId));
        return ok();
    }

    /** Request an immediate pause. */
    @Blocking
    @Get("/pause_execution")
    public HttpResponse pause() {
        PauseOnDemandEventHandlerService.handlePause();
        return ok();
    }

    /** Skip the paused step and continue. */
    @Blocking
    @Get("/skip_over/{stepId}")
    public HttpResponse skipOver(@Param("stepId") String stepId) {
        SkipOverEventHandlerService.handleSkipOverEvent(parseStepId(stepId));
        return ok();
    }

    /** Execute the paused step and pause on the next one. */
    @Blocking
    @Get("/step_over/{stepId}")
    public HttpResponse stepOver(@Param("stepId") String stepId) {
        StepOverEventHandlerService.handleStepOver(parseStepId(stepId));
        return ok();
    }

    /** Request a debug-session restart. */
    @Blocking
    @Get("/restart_execution")
    public HttpResponse restart() throws TestEngineException {
        RestartSessionHandlerService.requestRestart();
        return ok();
    }

    /** Replace the active breakpoint set (PUT, JSON body of step ids). */
    @Blocking
    @Put("/debugpoints")
    public HttpResponse debugPoints(@RequestObject DebugPointsRequest request) {
        // The list is passed through as given; a body without debugPoints passes null.
        DebugPointManagerService.setDebugPointsList(request.debugPoints);
        return ok();
    }

    /** Stop the mobile debug session and cancel event streams. */
    @Blocking
    @Get("/stop_execution/{tenantId}/{testCaseResultId}")
    public HttpResponse stop(@Param("tenantId") Long tenantId,
                             @Param("testCaseResultId") Long testCaseResultId) {
        // Streams are cancelled only after stop returns; if stop throws, they are left open.
        mobileDebugging.stop(tenantId, testCaseResultId);
        DebuggerEventRetrievalService.cancelAllStreams();
        return ok();
    }

    /** The step currently executing for this test-case result. */
    @Blocking
    @Get("/get_current_executing_step/{tenantId}/{sessionId}/{testCaseResultId}")
    @ProducesJson
    public CurrentExecutingStepResponse currentStep(@Param("tenantId") Long tenantId,
                                                    @Param("sessionId") String sessionId,
                                                    @Param("testCaseResultId") Long testCaseResultId) {
        // This service takes the tenant as text here, for example 42 becomes "42", though stop
        // takes it as a Long.
        String tenant = String.valueOf(tenantId);
        CurrentExecutingStepResponse dto = new CurrentExecutingStepResponse();
        dto.stepId = mobileDebugging.getCurrentExecutingStep(tenant, testCaseResultId);
        dto.result = mobileDebugging.getExecutionStatus(tenant, testCaseResultId);
        dto.stepResultIds = mobileDebugging.getResultIdsMap(tenant, testCaseResultId);
        return dto;
    }

    /** Quit the web driver and cancel streams. */
    @Blocking
    @Get("/stop_web_debugger/{tenantId}/{testCaseResultId}")
    public HttpResponse stopWebDebugger(@Param("tenantId") Long tenantId,
                                        @Param("testCaseResultId") Long testCaseResultId) {
        // Streams are cancelled only after quitDriver returns.
        DetachHandlerService.quitDriver(tenantId, testCaseResultId);
        DebuggerEventRetrievalService.cancelAllStreams();
        return ok();
    }

    /**
     * Snapshot the live browser page (screenshot, page source, URL) off the
     * debug session's driver, read from {@link DebuggerStateService}.
     */
    @Blocking
    @Get("/capture_page_context/{tenantId}/{testCaseResultId}")
    @ProducesJson
    public PageContextResponse capturePageContext(@Param("tenantId") Long tenantId,
                                                  @Param("testCaseResultId") Long testCaseResultId) {
        PageContextResponse dto = new PageContextResponse();
        RemoteWebDriver driver = DebuggerStateService.getRemoteWebDriver();
        // With no live driver the reply is still 200, with only error set.
        if (driver == null) {
            dto.error = "No active browser session found. Please ensure the test is running.";
            return dto;
        }

        // Each part is captured on its own, so one failure leaves just that field null.
        dto.screenshot = screenshot(driver);
        dto.pageSource = safe(driver::getPageSource);
        dto.currentUrl = safe(driver::getCurrentUrl);
        // A missing URL alone is not an error; error is set only when both screenshot and source
        // are null.
        if (dto.screenshot == null && dto.pageSource == null) {
            dto.error = "Failed to capture page context. The browser may have closed.";
        }
        return dto;
    }

    /** A missing or "null" step id maps to null. */
    private static Long parseStepId(String stepId) {
        // Case-insensitive, so "null" and "NULL" become null, "15" becomes 15L, and other
        // non-numeric text throws NumberFormatException.
        return stepId == null || "null".equalsIgnoreCase(stepId) ? null : Long.valueOf(stepId);
    }

    private static String screenshot(RemoteWebDriver driver) {
        // Drivers without TakesScreenshot give a null screenshot rather than failing.
        if (driver instanceof TakesScreenshot) {
            return safe(() -> driver.getScreenshotAs(OutputType.BASE64));
        }
        return null;
    }

    /** Page-context capture is best-effort: a failure yields null, not a 500. */
    private static String safe(Callable<String> op) {
        try {
            return op.call();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Empty 200 body; these lifecycle endpoints report only success.
     */
    private static HttpResponse ok() {
        return HttpResponse.of(HttpStatus.OK);
    }
}
