package com.draralio.testengine.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draralio.testengine.entity.Platform;

import io.appium.java_client.android.AndroidDriver;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.MutableCapabilities;

class SessionRunnerTest {

    @Test
    void sessionClosesAfterIdleTimeoutAndCloseQuitsTheDriver() throws Exception {
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("appium:automationName", "Stub");
        capabilities.setCapability("appium:app", Path.of("stubs/device-host/screen.xml").toAbsolutePath().toString());
        AndroidDriver driver = new AndroidDriver(URI.create("http://127.0.0.1:4723").toURL(), capabilities);
        SessionRunner runner = new SessionRunner("s", Platform.ANDROID, driver, null, 600, null, null);
        Thread.sleep(400);
        runner.command();
        Thread.sleep(400);
        assertFalse(runner.isClosed(), "using the session counts as activity");
        Thread.sleep(400);
        assertTrue(runner.isClosed());
        runner.close();
        assertNull(driver.getSessionId(), "quit");
    }
}
