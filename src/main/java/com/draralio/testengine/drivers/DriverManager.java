/*
 * Opens a Selenium or Appium driver for the environment that TestDeviceRunner last registered, and
 * keeps it as the single process-wide current driver. getDriverManager takes settings and the
 * session request from that registered environment, picks the driver by application type, and
 * stores the new manager in the static current field, which getRemoteWebDriver reads. quit clears
 * that field only while it still points at this manager, then quits the driver and only logs a
 * failure. TestDeviceRunner.setRunnerEnvironmentEntity must be called before getDriverManager,
 * because settings are not passed in as arguments.
 */
package com.draralio.testengine.drivers;

import com.draralio.testengine.constants.DriverSessionType;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.DriverSessionRequest;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.EnvironmentSettings;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.runners.TestDeviceRunner;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.windows.WindowsDriver;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Opens the driver for the runner's environment and keeps it as the current one: a local Chrome
 * for web applications, an Appium session at {@code appiumUrl} for Android and iOS, a session at
 * {@code winAppDriverUrl} for Windows. The payload's capabilities go in as they are.
 */
public final class DriverManager {

    /**
     * Volatile, so a driver opened on one thread is visible to getRemoteWebDriver on another. A
     * later getDriverManager call replaces it without quitting the earlier driver, so the holder
     * of the earlier manager must quit it.
     */
    private static volatile DriverManager current;

    private final RemoteWebDriver remoteWebDriver;
    /**
     * The session type and the environment result id are used only in the open and quit log lines.
     */
    private final DriverSessionType sessionType;
    private final Long environmentResultId;

    private DriverManager(RemoteWebDriver remoteWebDriver, DriverSessionType sessionType, Long environmentResultId) {
        this.remoteWebDriver = remoteWebDriver;
        this.sessionType = sessionType;
        this.environmentResultId = environmentResultId;
    }

    public static DriverManager getDriverManager(ApplicationType applicationType, Platform platform,
                                                 Long environmentResultId, DriverSessionType sessionType)
            throws MalformedURLException {
        // Settings and capabilities come from the runner's registered environment; applicationType
        // and platform only choose the branch and the iOS port handling.
        EnvironmentEntity environment = TestDeviceRunner.getRunnerEnvironmentEntity();
        EnvironmentSettings settings = environment.getEnvSettings();
        DriverSessionRequest request = environment.getDriverSessionRequest();
        // A missing request or capability map becomes an empty map, so every driver still starts,
        // just without extra capabilities.
        Map<String, Object> capabilities = request == null || request.getCapabilities() == null
                ? Map.of() : request.getCapabilities();
        // The switch covers all four ApplicationType constants, and a null applicationType throws
        // NullPointerException.
        RemoteWebDriver driver = switch (applicationType) {
            // merge, unlike setCapability, takes goog:chromeOptions apart into the options' own fields.
            case WEB_APPLICATION -> new ChromeDriver(new ChromeOptions().merge(new MutableCapabilities(capabilities)));
            // Android and iOS both connect to appiumUrl; a bad URL fails in url() before any
            // session is attempted.
            case ANDROID_NATIVE -> new AndroidDriver(url(settings.getAppiumUrl()),
                    mobileCapabilities(capabilities, settings, platform));
            case IOS_NATIVE -> new IOSDriver(url(settings.getAppiumUrl()),
                    mobileCapabilities(capabilities, settings, platform));
            // Windows takes the payload capabilities without any UDID or port additions.
            case WINDOWS_DESKTOP -> new WindowsDriver(url(settings.getWinAppDriverUrl()),
                    new MutableCapabilities(capabilities));
        };
        // The new manager becomes current before the log line, so getRemoteWebDriver returns it at
        // once.
        current = new DriverManager(driver, sessionType, environmentResultId);
        System.out.println("test-engine: " + sessionType + " driver " + driver.getSessionId()
                + " opened for environment result " + environmentResultId);
        return current;
    }

    /** The device UDID goes in when given; an iOS device also gets its registered ports. */
    private static MutableCapabilities mobileCapabilities(Map<String, Object> capabilities,
                                                          EnvironmentSettings settings, Platform platform) {
        // Keys set below override any same-named keys that came in the payload.
        MutableCapabilities merged = new MutableCapabilities(capabilities);
        String udid = settings.getDeviceUniqueId();
        // A null UDID adds nothing, and the port lookups below then return null as well.
        if (udid != null && !udid.isBlank()) {
            merged.setCapability("appium:udid", udid);
        }
        // Only iOS looks up ports. For example, a device registered with WDA port 8101 gets
        // appium:wdaLocalPort 8101, and a device with nothing registered gets neither key.
        if (platform == Platform.IOS) {
            Integer wdaPort = IOSNativeDriverManager.getWdaPortForDevice(udid);
            Integer mjpegPort = IOSNativeDriverManager.getMjpegPortForDevice(udid);
            if (wdaPort != null) {
                merged.setCapability("appium:wdaLocalPort", wdaPort);
            }
            if (mjpegPort != null) {
                merged.setCapability("appium:mjpegServerPort", mjpegPort);
            }
        }
        return merged;
    }

    /**
     * A null, malformed or relative string throws here, before the driver is built.
     */
    private static URL url(String url) throws MalformedURLException {
        return URI.create(url).toURL();
    }

    /** The driver most recently opened, or null when none is. */
    public static RemoteWebDriver getRemoteWebDriver() {
        // Reads the field once into a local, so the null check and the dereference see the same
        // manager even if another thread swaps it.
        DriverManager manager = current;
        return manager == null ? null : manager.remoteWebDriver;
    }

    public void quit() {
        // Clears current only while it is still this manager, so quitting an older manager leaves
        // a newer driver in place.
        if (current == this) {
            current = null;
        }
        // A failed quit is only logged, so quit never throws and a finally block that calls it
        // carries on.
        try {
            remoteWebDriver.quit();
        } catch (Exception e) {
            System.err.println("test-engine: quitting the " + sessionType + " driver of environment result "
                    + environmentResultId + " failed: " + e.getMessage());
        }
    }
}
