/*
 * Exposes one live device session over HTTP, with every handler delegating to the
 * SessionActionsSource given to the constructor. The session_id and root_session_id path values
 * select nothing; they appear only in log text. Action endpoints call session.command() first and
 * record the step through session.recorder() afterwards, answering 202 Accepted. If the device
 * call throws SessionActionException, no step is recorded. Query endpoints return the command's
 * result as JSON or text and record nothing. Every handler is marked blocking, so it runs off the
 * server's event loop.
 */
package com.draralio.testengine.executor.session;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.server.annotation.Blocking;
import com.linecorp.armeria.server.annotation.Default;
import com.linecorp.armeria.server.annotation.Delete;
import com.linecorp.armeria.server.annotation.Get;
import com.linecorp.armeria.server.annotation.Param;
import com.linecorp.armeria.server.annotation.Post;
import com.linecorp.armeria.server.annotation.ProducesJson;
import com.linecorp.armeria.server.annotation.ProducesText;
import com.linecorp.armeria.server.annotation.RequestObject;
import com.draralio.testengine.entity.LocatorType;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;
import com.draralio.testengine.service.debugger.cleanup.DebugSessionCleanupService;
import com.draralio.testengine.service.debugger.grpc.DebuggerEventRetrievalService;
import com.draralio.testengine.session.LocatorValues;
import com.draralio.testengine.session.ScreenDimensions;
import com.draralio.testengine.session.SessionActionException;
import com.draralio.testengine.session.SessionActionsSource;

import java.util.List;
import java.util.Set;

public final class SessionActionsService {

    /**
     * The single target for all commands and recordings, shared by every request this service
     * handles.
     */
    private final SessionActionsSource session;

    public SessionActionsService(SessionActionsSource session) {
        this.session = session;
    }

    /**
     * The optional attoTaskId goes only to the recorder; the device call never sees it.
     */
    @Blocking
    @Post("/{session_id}/tap")
    public HttpResponse tap(@Param("session_id") String sessionId,
                            @Param("attoTaskId") @Default String attoTaskId,
                            @RequestObject TapPoint tapPoint) throws SessionActionException {
        // The coordinates are read from the body twice, once for the device and once for the
        // recording.
        session.command().tap(tapPoint.getX(), tapPoint.getY());
        session.recorder().recordTap(attoTaskId, tapPoint.getX(), tapPoint.getY());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/double_tap_on_coordinates")
    public HttpResponse doubleTapOnCoordinates(@Param("session_id") String sessionId,
                                               @Param("attoTaskId") @Default String attoTaskId,
                                               @Param("testData") String testData) throws SessionActionException {
        // testData is passed as raw text to both the command and the recorder, with no parsing
        // here.
        session.command().doubleTapOnCoordinates(testData);
        session.recorder().recordDoubleTapCoordinates(attoTaskId, testData);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/swipe")
    public HttpResponse swipe(@Param("session_id") String sessionId,
                              @Param("attoTaskId") @Default String attoTaskId,
                              @RequestObject List<TapPoint> tapPoints) throws SessionActionException {
        // The whole point list goes to the device in the order received, and the same list is then
        // recorded.
        session.command().swipe(tapPoints);
        session.recorder().recordSwipe(attoTaskId, tapPoints);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/tap_element")
    public HttpResponse tapElement(@Param("session_id") String sessionId,
                                   @Param("attoTaskId") @Default String attoTaskId,
                                   @RequestObject MobileElement mobileElement) throws SessionActionException {
        session.command().tapOnElement(mobileElement);
        session.recorder().recordTapElement(attoTaskId, mobileElement);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/clear_element")
    public HttpResponse clearElement(@Param("session_id") String sessionId,
                                     @Param("attoTaskId") @Default String attoTaskId,
                                     @RequestObject MobileElement mobileElement) throws SessionActionException {
        session.command().clearElement(mobileElement);
        session.recorder().recordClear(attoTaskId, mobileElement);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/send_keys")
    public HttpResponse sendKeys(@Param("session_id") String sessionId,
                                 @Param("attoTaskId") @Default String attoTaskId,
                                 @RequestObject SendKeysRequest request) throws SessionActionException {
        // Element and keys both come from one SendKeysRequest body.
        session.command().sendKeys(request.getMobileElement(), request.getKeys());
        session.recorder().recordSendKeys(attoTaskId, request.getMobileElement(), request.getKeys());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/search_and_tap")
    public HttpResponse searchAndTap(@Param("session_id") String sessionId,
                                     @Param("attoTaskId") @Default String attoTaskId,
                                     @RequestObject DriverSessionActionRequest request) throws SessionActionException {
        // The device call gets the full criteria plus index and web view name, but the recording
        // keeps only the locator name and the by-value.
        session.command().findElementByIndexAndTap(criteria(request), request.getIndex(), request.getWebViewName());
        session.recorder().recordByIndexTap(attoTaskId, name(request.getLocatorType()), request.getByValue());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/search_and_send_keys")
    public HttpResponse searchAndSendKeys(@Param("session_id") String sessionId,
                                          @Param("attoTaskId") @Default String attoTaskId,
                                          @RequestObject DriverSessionActionRequest request) throws SessionActionException {
        // Same split as search_and_tap: keys reach both calls, while index and web view name reach
        // only the device.
        session.command().findElementByIndexAndSendKey(criteria(request), request.getIndex(),
                request.getKeys(), request.getWebViewName());
        session.recorder().recordByIndexSendKeys(attoTaskId, name(request.getLocatorType()),
                request.getByValue(), request.getKeys());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/search_and_clear")
    public HttpResponse searchAndClear(@Param("session_id") String sessionId,
                                       @Param("attoTaskId") @Default String attoTaskId,
                                       @RequestObject DriverSessionActionRequest request) throws SessionActionException {
        // Clear and double tap below follow the same search-by-index pattern.
        session.command().findElementByIndexAndClear(criteria(request), request.getIndex(), request.getWebViewName());
        session.recorder().recordByIndexClear(attoTaskId, name(request.getLocatorType()), request.getByValue());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/search_and_double_tap")
    public HttpResponse searchAndDoubleTap(@Param("session_id") String sessionId,
                                           @Param("attoTaskId") @Default String attoTaskId,
                                           @RequestObject DriverSessionActionRequest request) throws SessionActionException {
        session.command().findElementByIndexAndDoubleTap(criteria(request), request.getIndex(), request.getWebViewName());
        session.recorder().recordByIndexDoubleTap(attoTaskId, name(request.getLocatorType()), request.getByValue());
        return accepted();
    }

    @Blocking
    @Get("/{session_id}/navigate/back")
    public HttpResponse back(@Param("session_id") String sessionId,
                             @Param("attoTaskId") @Default String attoTaskId) throws SessionActionException {
        // Navigation and orientation actions take no body; the recording holds only the task id.
        session.command().back();
        session.recorder().recordNavigateBack(attoTaskId);
        return accepted();
    }

    @Blocking
    @Get("/{session_id}/navigate/home")
    public HttpResponse goToHome(@Param("session_id") String sessionId,
                                 @Param("attoTaskId") @Default String attoTaskId) throws SessionActionException {
        session.command().goToHome();
        session.recorder().recordGoToHome(attoTaskId);
        return accepted();
    }

    @Blocking
    @Get("/{session_id}/change_orientation")
    public HttpResponse changeOrientation(@Param("session_id") String sessionId,
                                          @Param("attoTaskId") @Default String attoTaskId) throws SessionActionException {
        session.command().changeOrientation();
        session.recorder().recordChangeOrientation(attoTaskId);
        return accepted();
    }

    @Blocking
    @ProducesText
    @Get("/{session_id}/get_orientation")
    public String getOrientation(@Param("session_id") String sessionId) throws SessionActionException {
        // Returns the orientation's name() as plain text.
        return session.command().getOrientation().name();
    }

    @Blocking
    @Post("/{session_id}/hide_keyboard")
    public HttpResponse hideKeyboard(@Param("session_id") String sessionId,
                                     @Param("attoTaskId") @Default String attoTaskId) throws SessionActionException {
        session.command().hideKeyboard();
        session.recorder().recordHideKeyboard(attoTaskId);
        return accepted();
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/find_web_views")
    public Set<WebViewContext> findWebViews(@Param("session_id") String sessionId) throws SessionActionException {
        // Read-only context queries; nothing is recorded.
        return session.command().findAllWebViews();
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/find_window_handles")
    public List<WebViewWindowHandles> findWindowHandles(@Param("session_id") String sessionId) throws SessionActionException {
        return session.command().findAllWindowHandles();
    }

    @Blocking
    @Post("/{session_id}/switch_to_web_view")
    public HttpResponse switchToWebView(@Param("session_id") String sessionId,
                                        @Param("attoTaskId") @Default String attoTaskId,
                                        @Param("name") String webview) throws SessionActionException {
        // The name query parameter both selects the context and is stored as the recorded value.
        session.command().switchToWebview(webview);
        session.recorder().recordSwitchToWebview(attoTaskId, webview);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/switch_to_window_handle")
    public HttpResponse switchToWindowHandle(@Param("session_id") String sessionId,
                                             @Param("attoTaskId") @Default String attoTaskId,
                                             @Param("handleIndex") String handleIndex,
                                             @Param("contextName") String contextName) throws SessionActionException {
        // handleIndex stays a string here; both values go unchanged to the command and the
        // recorder.
        session.command().switchToWindowHandle(handleIndex, contextName);
        session.recorder().recordSwitchToWindowHandle(attoTaskId, handleIndex, contextName);
        return accepted();
    }

    @Blocking
    @ProducesText
    @Get("/{session_id}/screenshot")
    public String screenshot(@Param("session_id") String sessionId) {
        try {
            // Unlike most queries, failures here are caught and logged with the session id, and
            // the handler returns null instead of an error.
            return session.command().pageScreenshot();
        } catch (Exception e) {
            System.err.println("test-engine executor: failed to take screenshot for session " + sessionId
                    + ": " + e.getMessage());
            return null;
        }
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/screen_dimensions")
    public ScreenDimensions screenDimensions(@Param("session_id") String sessionId) throws SessionActionException {
        return session.command().getScreenDimensions();
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/page_source")
    public MobileElement pageSource(@Param("session_id") String sessionId) {
        try {
            // Same catch-and-null handling as screenshot; any Exception is absorbed, not only
            // SessionActionException.
            return session.command().pageSourceElements();
        } catch (Exception e) {
            System.err.println("test-engine executor: failed to fetch page source for session " + sessionId
                    + ": " + e.getMessage());
            return null;
        }
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/page_source_with_context")
    public MobileElement pageSourceWithContext(@Param("session_id") String sessionId,
                                               @Param("context") String context,
                                               @Param("handle") @Default String handle) throws SessionActionException {
        // Without @Default, context must be supplied while handle may be left out; unlike
        // page_source, errors propagate.
        return session.command().pageSourceElementsWithContextAndHandle(context, handle);
    }

    @Blocking
    @ProducesJson
    @Get("/{session_id}/find_elements")
    public List<MobileElement> findElements(@Param("session_id") String sessionId,
                                            @Param("locatorType") String locatorType,
                                            @Param("byValue") String byValue) throws SessionActionException {
        // Here the locator type is matched with FindByType.valueOf on the raw query string,
        // whereas the search_* endpoints convert a LocatorType through FindByType.getType.
        return session.command().findElements(new ElementSearchCriteria(FindByType.valueOf(locatorType), byValue));
    }

    @Blocking
    @ProducesJson
    @Post("/{session_id}/unique_xpath")
    public LocatorValues uniqueXpath(@Param("session_id") String sessionId,
                                     @RequestObject MobileElement mobileElement) throws SessionActionException {
        // The three unique_* endpoints differ only in which locator form the command derives for
        // the posted element.
        return session.command().getUniqueXpath(mobileElement);
    }

    @Blocking
    @ProducesJson
    @Post("/{session_id}/unique_predicate_string")
    public LocatorValues uniquePredicateString(@Param("session_id") String sessionId,
                                               @RequestObject MobileElement mobileElement) throws SessionActionException {
        return session.command().getUniquePredicateString(mobileElement);
    }

    @Blocking
    @ProducesJson
    @Post("/{session_id}/unique_ios_chain")
    public LocatorValues uniqueIosChain(@Param("session_id") String sessionId,
                                        @RequestObject MobileElement mobileElement) throws SessionActionException {
        return session.command().getUniqueIOSChain(mobileElement);
    }

    @Blocking
    @ProducesText
    @Post("/{session_id}/element_screenshot")
    public String elementScreenshot(@Param("session_id") String sessionId,
                                    @RequestObject MobileElement mobileElement) throws SessionActionException {
        return session.command().getElementScreenshot(mobileElement);
    }

    /**
     * App launch, install, image scan and application switch are sent to the device but never
     * recorded.
     */
    @Blocking
    @Post("/{session_id}/launchapp")
    public HttpResponse launchApp(@Param("session_id") String sessionId,
                                  @Param("packageName") @Default String packageName,
                                  @Param("activityName") @Default String activityName,
                                  @Param("bundle_id") @Default String bundleId) throws SessionActionException {
        // All three identifiers are optional and are passed as given, so choosing among them is
        // left to the command.
        session.command().openApp(packageName, activityName, bundleId);
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/installapp")
    public HttpResponse installApp(@Param("session_id") String sessionId,
                                   @RequestObject InstallAppRequest request) throws SessionActionException {
        // The app path and execution lab come from the JSON body.
        session.command().installApp(request.getAppPath(), request.getExecutionLab());
        return accepted();
    }

    @Blocking
    @Post("/{session_id}/scan_image")
    public HttpResponse scanImage(@Param("session_id") String sessionId,
                                  @Param("mediaUrl") String mediaUrl) throws SessionActionException {
        session.command().scanImage(mediaUrl);
        return accepted();
    }

    @Blocking
    @ProducesJson
    @Get("/{root_session_id}/opened_applications")
    public List<String> openedApplications(@Param("root_session_id") String rootSessionId) throws SessionActionException {
        // Keyed by root_session_id, which, like session_id, is not used to pick a session.
        return session.command().findAllOpenedApplications();
    }

    @Blocking
    @Post("/{root_session_id}/switch_application")
    public HttpResponse switchApplication(@Param("root_session_id") String rootSessionId,
                                          @RequestObject DriverSessionActionRequest request) throws SessionActionException {
        // Only applicationName is read from the request body.
        session.command().switchToApplicationWithName(request.getApplicationName());
        return accepted();
    }

    @Blocking
    @Delete("/debug_session/cleanup")
    public HttpResponse cleanupDebugSession() {
        try {
            // Cleanup runs before the debugger stream reset; if cleanup throws, the reset is
            // skipped and the client still gets 200.
            DebugSessionCleanupService.cleanup();
            DebuggerEventRetrievalService.resetStreamState();
        } catch (Exception ignored) {
            // Cleanup failures are ignored; the response stays OK.
        }
        return HttpResponse.of(HttpStatus.OK);
    }

    private ElementSearchCriteria criteria(DriverSessionActionRequest request) {
        // Maps the request's LocatorType through FindByType.getType and pairs the result with the
        // by-value for the device search.
        return new ElementSearchCriteria(FindByType.getType(request.getLocatorType()), request.getByValue());
    }

    private static String name(LocatorType locatorType) {
        FindByType findByType = FindByType.getType(locatorType);
        // Returns null for a locator type with no FindByType, so the recording carries null
        // instead of the call throwing.
        return findByType == null ? null : findByType.name();
    }

    private static HttpResponse accepted() {
        // Sent only after both the command and its recording have returned.
        return HttpResponse.of(HttpStatus.ACCEPTED);
    }
}
