/*
 * Turns each session request into WebDriver or Appium calls on whatever driver() returns at that
 * moment. Every call goes through device() or run(), so a failure surfaces as a
 * SessionActionException labelled with the operation. Element operations either resolve a stored
 * xpath through locate() or query the driver by search criteria through find(). Recorder-facing
 * operations rebuild a MobileElement tree from the page-source XML through parse, toElement and
 * setBounds, then flatten it for searching. Context switches made by find, switchToWebview and the
 * like stay in effect for later calls, and so does a Windows application session until it is
 * replaced or quitApplicationSession clears it.
 */
package com.draralio.testengine.session;

import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;
import com.draralio.testengine.runners.TestDeviceRunner;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.HidesKeyboard;
import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.PushesFiles;
import io.appium.java_client.android.nativekey.AndroidKey;
import io.appium.java_client.android.nativekey.KeyEvent;
import io.appium.java_client.android.nativekey.PressesKey;
import io.appium.java_client.remote.SupportsContextSwitching;
import io.appium.java_client.remote.SupportsRotation;
import io.appium.java_client.windows.WindowsDriver;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The device operations of a session, on its driver. WebDriver failures come back as
 * {@link SessionActionException}. After {@link #switchToApplicationWithName} on Windows, commands
 * go to the chosen application's session instead of the root session.
 */
public class SessionCommand {

    /**
     * Matches Android "bounds" values such as "[10,20][110,220]" and captures the two corners,
     * accepting negative coordinates.
     */
    private static final Pattern ANDROID_BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)]\\[(-?\\d+),(-?\\d+)]");
    /** Attributes that name an element well enough to build a locator from. */
    private static final List<String> XPATH_ATTRIBUTES = List.of(
            "resource-id", "id", "content-desc", "name", "label", "text", "AutomationId", "Name");
    /**
     * Attributes tried, in this order, by iosLocators; the locators it returns follow the same
     * order.
     */
    private static final List<String> IOS_ATTRIBUTES = List.of("name", "label", "value");

    /**
     * The session the runner created. findAllOpenedApplications and switchToApplicationWithName
     * always search the desktop through this driver, even after an application session exists.
     */
    private final RemoteWebDriver rootDriver;
    private final Platform platform;
    private final String appiumUrl;
    private final String winAppDriverUrl;
    /**
     * Volatile so that a switch made on one thread is seen by commands on others. Null means
     * commands go to rootDriver.
     */
    private volatile RemoteWebDriver applicationDriver;

    public SessionCommand(RemoteWebDriver driver, Platform platform, String appiumUrl, String winAppDriverUrl) {
        this.rootDriver = driver;
        this.platform = platform;
        this.appiumUrl = appiumUrl;
        this.winAppDriverUrl = winAppDriverUrl;
    }

    /**
     * Reads the field once, so the null check and the returned value see the same driver even if
     * another thread switches at that moment.
     */
    private RemoteWebDriver driver() {
        RemoteWebDriver app = applicationDriver;
        return app != null ? app : rootDriver;
    }

    /**
     * A Callable-like hook that lets lambdas throw checked exceptions. Operations with no result
     * return null to fit it.
     */
    @FunctionalInterface
    private interface DeviceCall<T> {
        T call() throws Exception;
    }

    /**
     * Wraps any other exception as "<what> failed: <message>", for example "tap failed: ...". A
     * SessionActionException is rethrown as it is, so nested operations such as findElements
     * calling pageSourceElements are not wrapped twice.
     */
    private static <T> T device(String what, DeviceCall<T> call) throws SessionActionException {
        try {
            return call.call();
        } catch (SessionActionException e) {
            throw e;
        } catch (Exception e) {
            throw new SessionActionException(what + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Same as device() but drops the result, for operations that return nothing.
     */
    private static void run(String what, DeviceCall<?> call) throws SessionActionException {
        device(what, call);
    }

    public void tap(int x, int y) throws SessionActionException {
        run("tap", () -> {
            driver().perform(List.of(tapSequence(x, y, 1)));
            return null;
        });
    }

    /** {@code testData} is "x,y". */
    public void doubleTapOnCoordinates(String testData) throws SessionActionException {
        run("double tap", () -> {
            // Example: "120, 340" gives x=120 and y=340 after trimming. A value without a comma or
            // with a non-number fails inside the lambda and comes back wrapped as "double tap
            // failed".
            String[] xy = testData.split(",");
            int x = Integer.parseInt(xy[0].trim());
            int y = Integer.parseInt(xy[1].trim());
            driver().perform(List.of(tapSequence(x, y, 2)));
            return null;
        });
    }

    /** Presses at the first point, moves through the others and lifts at the last. */
    public void swipe(List<TapPoint> tapPoints) throws SessionActionException {
        run("swipe", () -> {
            // An empty list fails at get(0) and is wrapped as "swipe failed". A single point gives
            // a press and lift at the same spot.
            PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
            Sequence swipe = new Sequence(finger, 0);
            TapPoint first = tapPoints.get(0);
            swipe.addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(),
                    first.getX(), first.getY()));
            swipe.addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));
            // Each later point is reached in a 300 ms move with the finger down, so the gesture
            // speed depends on the distance between consecutive points.
            for (TapPoint point : tapPoints.subList(1, tapPoints.size())) {
                swipe.addAction(finger.createPointerMove(Duration.ofMillis(300), PointerInput.Origin.viewport(),
                        point.getX(), point.getY()));
            }
            swipe.addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));
            driver().perform(List.of(swipe));
            return null;
        });
    }

    /**
     * Moves to viewport coordinates, then adds one down/up pair per tap with no pause between
     * them. With taps=2 the device sees a double tap.
     */
    private static Sequence tapSequence(int x, int y, int taps) {
        PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
        Sequence sequence = new Sequence(finger, 0);
        sequence.addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), x, y));
        for (int i = 0; i < taps; i++) {
            sequence.addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()));
            sequence.addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));
        }
        return sequence;
    }

    public void tapOnElement(MobileElement mobileElement) throws SessionActionException {
        run("tap on element", () -> {
            locate(mobileElement).click();
            return null;
        });
    }

    public void clearElement(MobileElement mobileElement) throws SessionActionException {
        run("clear element", () -> {
            locate(mobileElement).clear();
            return null;
        });
    }

    public void sendKeys(MobileElement mobileElement, String keys) throws SessionActionException {
        run("send keys", () -> {
            locate(mobileElement).sendKeys(keys);
            return null;
        });
    }

    /**
     * The stored xpath is evaluated in whatever context is current, so an xpath recorded in a web
     * view finds nothing once the native context is active again.
     */
    private WebElement locate(MobileElement mobileElement) {
        return driver().findElement(By.xpath(mobileElement.getXpath()));
    }

    public void findElementByIndexAndTap(ElementSearchCriteria criteria, Integer index, String webViewName)
            throws SessionActionException {
        run("search and tap", () -> {
            find(criteria, index, webViewName).click();
            return null;
        });
    }

    public void findElementByIndexAndSendKey(ElementSearchCriteria criteria, Integer index, String keys,
                                             String webViewName) throws SessionActionException {
        run("search and send keys", () -> {
            find(criteria, index, webViewName).sendKeys(keys);
            return null;
        });
    }

    public void findElementByIndexAndClear(ElementSearchCriteria criteria, Integer index, String webViewName)
            throws SessionActionException {
        run("search and clear", () -> {
            find(criteria, index, webViewName).clear();
            return null;
        });
    }

    public void findElementByIndexAndDoubleTap(ElementSearchCriteria criteria, Integer index, String webViewName)
            throws SessionActionException {
        run("search and double tap", () -> {
            new Actions(driver()).doubleClick(find(criteria, index, webViewName)).perform();
            return null;
        });
    }

    /** The index-th match (the first when no index is given), in the named web view when one is. */
    private WebElement find(ElementSearchCriteria criteria, Integer index, String webViewName) {
        // The context switch is not undone afterwards; later commands keep running in that web
        // view.
        if (webViewName != null && !webViewName.isBlank()) {
            ((SupportsContextSwitching) driver()).context(webViewName);
        }
        List<WebElement> found = driver().findElements(criteria.findByType().toBy(criteria.byValue(), true));
        // A null index means the first match. An index past the end, or no matches at all, throws
        // and is wrapped by the caller's run().
        return found.get(index == null ? 0 : index);
    }

    /** Android has a back key; iOS has none, so the navigation back command is used there. */
    public void back() throws SessionActionException {
        run("back", () -> {
            // Every platform other than ANDROID, Windows included, takes the navigate().back()
            // path.
            if (platform == Platform.ANDROID) {
                ((PressesKey) driver()).pressKey(new KeyEvent(AndroidKey.BACK));
            } else {
                driver().navigate().back();
            }
            return null;
        });
    }

    public void goToHome() throws SessionActionException {
        run("home", () -> {
            // Non-Android platforms press the home button through the "mobile: pressButton"
            // script.
            if (platform == Platform.ANDROID) {
                ((PressesKey) driver()).pressKey(new KeyEvent(AndroidKey.HOME));
            } else {
                driver().executeScript("mobile: pressButton", Map.of("name", "home"));
            }
            return null;
        });
    }

    public void changeOrientation() throws SessionActionException {
        run("change orientation", () -> {
            SupportsRotation rotation = (SupportsRotation) driver();
            // Only PORTRAIT flips to LANDSCAPE; any other current orientation is rotated to
            // PORTRAIT.
            rotation.rotate(rotation.getOrientation() == ScreenOrientation.PORTRAIT
                    ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
            return null;
        });
    }

    public ScreenOrientation getOrientation() throws SessionActionException {
        return device("get orientation", () -> ((SupportsRotation) driver()).getOrientation());
    }

    public void hideKeyboard() throws SessionActionException {
        run("hide keyboard", () -> {
            ((HidesKeyboard) driver()).hideKeyboard();
            return null;
        });
    }

    public Set<WebViewContext> findAllWebViews() throws SessionActionException {
        return device("find web views", () -> {
            Set<WebViewContext> webViews = new LinkedHashSet<>();
            for (String context : ((SupportsContextSwitching) driver()).getContextHandles()) {
                // Keeps only contexts whose names start with "WEBVIEW", so the native context is
                // left out. The LinkedHashSet keeps the driver's order and drops duplicates.
                if (context.startsWith("WEBVIEW")) {
                    webViews.add(new WebViewContext(context));
                }
            }
            return webViews;
        });
    }

    /** Visits each web view for its window handles, then goes back to the context it started in. */
    public List<WebViewWindowHandles> findAllWindowHandles() throws SessionActionException {
        return device("find window handles", () -> {
            SupportsContextSwitching contexts = (SupportsContextSwitching) driver();
            // Remembered so that the finally block can return to it.
            String current = contexts.getContext();
            List<WebViewWindowHandles> handles = new ArrayList<>();
            try {
                // findAllWebViews runs through device() as well, but its SessionActionException
                // passes through unchanged.
                for (WebViewContext webView : findAllWebViews()) {
                    contexts.context(webView.name());
                    handles.add(new WebViewWindowHandles(webView.name(), new ArrayList<>(driver().getWindowHandles())));
                }
            } finally {
                // Restores the starting context even when a switch or a handle lookup fails
                // partway.
                contexts.context(current);
            }
            return handles;
        });
    }

    public void switchToWebview(String webview) throws SessionActionException {
        run("switch to web view", () -> ((SupportsContextSwitching) driver()).context(webview));
    }

    public void switchToWindowHandle(String handleIndex, String contextName) throws SessionActionException {
        run("switch to window handle", () -> {
            ((SupportsContextSwitching) driver()).context(contextName);
            // The index counts into the handle order the driver reports. Example: "1" selects the
            // second handle.
            List<String> handles = new ArrayList<>(driver().getWindowHandles());
            return driver().switchTo().window(handles.get(Integer.parseInt(handleIndex.trim())));
        });
    }

    public String pageScreenshot() throws SessionActionException {
        // The screenshot comes back as a base64 string, not as raw bytes.
        return device("screenshot", () -> driver().getScreenshotAs(OutputType.BASE64));
    }

    public ScreenDimensions getScreenDimensions() throws SessionActionException {
        return device("screen dimensions", () -> {
            Dimension size = driver().manage().window().getSize();
            return new ScreenDimensions(size.getWidth(), size.getHeight());
        });
    }

    public MobileElement pageSourceElements() throws SessionActionException {
        // The document element is given an empty parent xpath, so its own xpath has no position
        // index, for example "/hierarchy".
        return device("page source", () -> toElement(parse(driver().getPageSource()).getDocumentElement(),
                ""));
    }

    public MobileElement pageSourceElementsWithContextAndHandle(String context, String handle)
            throws SessionActionException {
        // The context is switched, and the window too when a non-blank handle is given, before the
        // page source is read. A failed switch stops the call before any source is fetched.
        run("switch context", () -> {
            ((SupportsContextSwitching) driver()).context(context);
            if (handle != null && !handle.isBlank()) {
                driver().switchTo().window(handle);
            }
            return null;
        });
        return pageSourceElements();
    }

    /**
     * The driver decides what matches; each match is then named by the page-source node of the same
     * type and bounds, so the result carries the xpath and attributes the recorder needs.
     */
    public List<MobileElement> findElements(ElementSearchCriteria criteria) throws SessionActionException {
        return device("find elements", () -> {
            // Matches are found in the current context, and the page source read next comes from
            // that same context.
            List<WebElement> found = driver().findElements(criteria.findByType().toBy(criteria.byValue(), true));
            List<MobileElement> all = new ArrayList<>();
            flatten(pageSourceElements(), all);
            List<MobileElement> result = new ArrayList<>();
            for (WebElement element : found) {
                Rectangle rect = element.getRect();
                String type = element.getTagName();
                MobileElement match = all.stream()
                        .filter(node -> node.getType().equals(type) && !result.contains(node)
                                && node.getX() == rect.getX() && node.getY() == rect.getY()
                                && node.getWidth() == rect.getWidth() && node.getHeight() == rect.getHeight())
                        .findFirst().orElse(null);
                // With no matching node, the element carries only its type and bounds, with no
                // xpath or attributes.
                if (match == null) {
                    match = new MobileElement();
                    match.setType(type);
                    match.setX(rect.getX());
                    match.setY(rect.getY());
                    match.setWidth(rect.getWidth());
                    match.setHeight(rect.getHeight());
                }
                result.add(match);
            }
            return result;
        });
    }

    /** Xpaths built from the element's naming attributes that find only it, then its absolute xpath. */
    public LocatorValues getUniqueXpath(MobileElement mobileElement) throws SessionActionException {
        return device("unique xpath", () -> {
            Document page = parse(driver().getPageSource());
            // The element's stored xpath is resolved against a fresh copy of the page. If the node
            // is gone, target is null and no locator is accepted.
            Node target = xpathNodes(page, mobileElement.getXpath()).item(0);
            List<String> values = new ArrayList<>();
            for (String attribute : XPATH_ATTRIBUTES) {
                String value = mobileElement.getAttributes().get(attribute);
                // Values containing a double quote are skipped because the xpath literal is
                // delimited by double quotes.
                if (value == null || value.isEmpty() || value.contains("\"")) {
                    continue;
                }
                // Example: type Button and resource-id "login" give
                // //Button[@resource-id="login"].
                String xpath = "//" + mobileElement.getType() + "[@" + attribute + "=\"" + value + "\"]";
                NodeList matches = xpathNodes(page, xpath);
                // Comparing by identity works because target and the matches come from the same
                // parsed Document.
                if (target != null && matches.getLength() == 1 && matches.item(0) == target) {
                    values.add(xpath);
                }
            }
            // The absolute xpath is added last, and only when it still resolves on the current
            // page.
            if (target != null) {
                values.add(mobileElement.getXpath());
            }
            return new LocatorValues(values);
        });
    }

    public LocatorValues getUniquePredicateString(MobileElement mobileElement) throws SessionActionException {
        // Example: type XCUIElementTypeButton and name Login give "type == 'XCUIElementTypeButton'
        // AND name == 'Login'".
        return iosLocators("unique predicate string", mobileElement,
                (attribute, value) -> "type == '" + mobileElement.getType() + "' AND " + attribute + " == '"
                        + value + "'");
    }

    public LocatorValues getUniqueIOSChain(MobileElement mobileElement) throws SessionActionException {
        return iosLocators("unique iOS class chain", mobileElement,
                (attribute, value) -> "**/" + mobileElement.getType() + "[`" + attribute + " == '" + value + "'`]");
    }

    /**
     * Both iOS forms select by type and one attribute, so such a locator is unique when exactly one
     * node of the live page source has that type and value, and that node is the element.
     */
    private LocatorValues iosLocators(String what, MobileElement mobileElement,
                                      BinaryOperator<String> format)
            throws SessionActionException {
        return device(what, () -> {
            List<MobileElement> all = new ArrayList<>();
            flatten(pageSourceElements(), all);
            List<String> values = new ArrayList<>();
            for (String attribute : IOS_ATTRIBUTES) {
                String value = mobileElement.getAttributes().get(attribute);
                // Values containing a single quote are skipped because both formats quote the
                // value with single quotes.
                if (value == null || value.isEmpty() || value.contains("'")) {
                    continue;
                }
                List<MobileElement> matches = all.stream()
                        .filter(node -> node.getType().equals(mobileElement.getType())
                                && value.equals(node.getAttributes().get(attribute)))
                        .toList();
                // The match is identified by xpath, not by object identity, because the live tree
                // is rebuilt here while mobileElement comes from the caller.
                if (matches.size() == 1 && matches.get(0).getXpath().equals(mobileElement.getXpath())) {
                    values.add(format.apply(attribute, value));
                }
            }
            return new LocatorValues(values);
        });
    }

    public String getElementScreenshot(MobileElement mobileElement) throws SessionActionException {
        // Returns the element's screenshot as a base64 string.
        return device("element screenshot", () -> locate(mobileElement).getScreenshotAs(OutputType.BASE64));
    }

    /** Android starts the package's activity (or the package alone); iOS activates the bundle. */
    public void openApp(String packageName, String activityName, String bundleId) throws SessionActionException {
        run("launch app", () -> {
            // iOS uses only bundleId. Every other platform uses packageName, with activityName
            // when it is not blank.
            if (platform == Platform.IOS) {
                ((InteractsWithApps) driver()).activateApp(bundleId);
            } else if (activityName != null && !activityName.isBlank()) {
                // Example: package "pkg" and activity ".Main" give the intent "pkg/.Main".
                driver().executeScript("mobile: startActivity",
                        Map.of("intent", packageName + "/" + activityName));
            } else {
                ((InteractsWithApps) driver()).activateApp(packageName);
            }
            return null;
        });
    }

    public void installApp(String appPath, String executionLab) throws SessionActionException {
        run("install app on " + executionLab, () -> {
            ((InteractsWithApps) driver()).installApp(appPath);
            return null;
        });
    }

    /** Fetches the image with the engine's HTTP client and puts it on the device for the camera. */
    public void scanImage(String mediaUrl) throws SessionActionException {
        run("scan image", () -> {
            // A local temporary file holds the download until its bytes are pushed.
            Path image = Files.createTempFile("scan-image", ".img");
            try {
                int status = TestDeviceRunner.getHttpClient().downloadFile(mediaUrl, image.toString())
                        .getStatusCode();
                // Any status outside 200 to 299 stops the push, and the IOException is wrapped as
                // "scan image failed".
                if (status < 200 || status >= 300) {
                    throw new IOException("media download answered " + status);
                }
                // The remote file name is the last segment of the URL path. Example: the path
                // "/media/qr.png" gives "qr.png".
                String name = Path.of(URI.create(mediaUrl).getPath()).getFileName().toString();
                // iOS receives "@media/qr.png"; every other platform receives
                // "/sdcard/Pictures/qr.png".
                String remote = platform == Platform.IOS ? "@media/" + name : "/sdcard/Pictures/" + name;
                // The client sends the bytes as they are; the protocol wants them base64-encoded.
                ((PushesFiles) driver()).pushFile(remote, Base64.getEncoder().encode(Files.readAllBytes(image)));
            } finally {
                // Runs whether the download or the push failed or succeeded, so no temporary file
                // is left behind.
                Files.deleteIfExists(image);
            }
            return null;
        });
    }

    /** The names of the top-level windows of the Windows root session. */
    public List<String> findAllOpenedApplications() throws SessionActionException {
        return device("opened applications", () -> {
            List<String> names = new ArrayList<>();
            // Uses rootDriver rather than driver(), so the list still comes from the desktop after
            // switching to an application.
            for (WebElement window : rootDriver.findElements(AppiumBy.xpath("//Window"))) {
                names.add(window.getAttribute("Name"));
            }
            return names;
        });
    }

    /** Opens a session at the WinAppDriver URL on the named top-level window; later commands use it. */
    public void switchToApplicationWithName(String applicationName) throws SessionActionException {
        run("switch application", () -> {
            WebElement window = rootDriver.findElement(AppiumBy.xpath("//Window[@Name=\"" + applicationName + "\"]"));
            // Long.decode accepts decimal, "0x"-prefixed hex or leading-zero octal. The capability
            // expects the handle in hex; for example "197226" becomes "3026a".
            String handle = Long.toHexString(Long.decode(window.getAttribute("NativeWindowHandle")));
            DesiredCapabilities capabilities = new DesiredCapabilities();
            capabilities.setCapability("platformName", "Windows");
            capabilities.setCapability("appium:automationName",
                    rootDriver.getCapabilities().getCapability("appium:automationName"));
            capabilities.setCapability("appium:appTopLevelWindow", handle);
            // A blank or null WinAppDriver URL falls back to the Appium URL.
            String url = winAppDriverUrl != null && !winAppDriverUrl.isBlank() ? winAppDriverUrl : appiumUrl;
            RemoteWebDriver previous = applicationDriver;
            // The new session is created before the old one is quit. If creation throws,
            // applicationDriver and the previous session stay as they were.
            applicationDriver = new WindowsDriver(URI.create(url).toURL(), capabilities);
            if (previous != null) {
                previous.quit();
            }
            return null;
        });
    }

    /**
     * Package-private; SessionRunner.close() calls it before quitting the root driver.
     */
    void quitApplicationSession() {
        RemoteWebDriver app = applicationDriver;
        // Cleared before quitting, so driver() falls back to the root session even if quit()
        // fails.
        applicationDriver = null;
        if (app != null) {
            try {
                app.quit();
            } catch (Exception e) {
                // The failure is printed rather than thrown, so close() still goes on to quit the
                // root driver.
                System.err.println("test-engine: quitting the application session failed: " + e.getMessage());
            }
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Uses the factory's default settings; the whole page source is parsed from an in-memory
        // string.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static NodeList xpathNodes(Document page, String xpath) throws Exception {
        // Returns every node matched by the expression, in document order. A fresh XPath object is
        // built on each call.
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, page, XPathConstants.NODESET);
    }

    /** Builds the element for a node; its xpath counts same-named siblings before it, from 1. */
    private static MobileElement toElement(Element node, String parentXpath) {
        MobileElement element = new MobileElement();
        element.setType(node.getTagName());
        Node parent = node.getParentNode();
        // Counts only preceding element siblings with the same tag. Example: the second Button
        // under a parent gets "[2]", even if a Text element sits between the two buttons.
        int position = 1;
        for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
            if (sibling instanceof Element && ((Element) sibling).getTagName().equals(node.getTagName())) {
                position++;
            }
        }
        element.setXpath(parentXpath + "/" + node.getTagName()
                + (parent instanceof Element ? "[" + position + "]" : ""));
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap nodeAttributes = node.getAttributes();
        for (int i = 0; i < nodeAttributes.getLength(); i++) {
            // Every attribute is copied by name as a string. setBounds and the locator builders
            // read from this map.
            attributes.put(nodeAttributes.item(i).getNodeName(), nodeAttributes.item(i).getNodeValue());
        }
        element.setAttributes(attributes);
        setBounds(element, attributes);
        // Recurses only into element children, so text and comment nodes never appear in the tree.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                element.getChildren().add(toElement((Element) child, element.getXpath()));
            }
        }
        return element;
    }

    /** Android gives "[x1,y1][x2,y2]"; iOS x/y/width/height; other sources left/top/width/height. */
    private static void setBounds(MobileElement element, Map<String, String> attributes) {
        // A missing "bounds" attribute is matched as "" and falls through to the
        // attribute-by-attribute form.
        Matcher bounds = ANDROID_BOUNDS.matcher(attributes.getOrDefault("bounds", ""));
        if (bounds.matches()) {
            element.setX(Integer.parseInt(bounds.group(1)));
            element.setY(Integer.parseInt(bounds.group(2)));
            // Width and height are the second corner minus the first. Example: "[10,20][110,220]"
            // gives x=10, y=20, width=100, height=200.
            element.setWidth(Integer.parseInt(bounds.group(3)) - element.getX());
            element.setHeight(Integer.parseInt(bounds.group(4)) - element.getY());
            return;
        }
        // "left" is used only when no "x" attribute exists, and "top" likewise for "y". A value
        // missing from both becomes 0.
        element.setX(number(attributes.getOrDefault("x", attributes.get("left"))));
        element.setY(number(attributes.getOrDefault("y", attributes.get("top"))));
        element.setWidth(number(attributes.get("width")));
        element.setHeight(number(attributes.get("height")));
    }

    private static int number(String value) {
        // Fractions are truncated; for example "12.7" gives 12. Null or blank gives 0. Non-numeric
        // text throws NumberFormatException, which the calling device() wraps.
        return value == null || value.isBlank() ? 0 : (int) Double.parseDouble(value);
    }

    /**
     * Pre-order traversal: each parent comes before its children, so findFirst searches in
     * document order.
     */
    private static void flatten(MobileElement element, List<MobileElement> into) {
        into.add(element);
        element.getChildren().forEach(child -> flatten(child, into));
    }
}
