/*
 * Bundles one driver with a SessionCommand and a RecordingService built for it, and tracks how
 * long it has been idle. Each call to command() or recorder() stamps lastActivity. isClosed
 * becomes true once close() has run or once the idle gap exceeds timeoutMillis. Running past the
 * timeout is only reported; the drivers are quit by close() alone.
 */
package com.draralio.testengine.session;

import com.draralio.testengine.entity.Platform;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * One recorder session on one driver. Using its command or recorder counts as activity; it is
 * closed by {@link #close()} or after {@code timeoutMillis} without activity.
 */
public class SessionRunner implements SessionActionsSource, AutoCloseable {

    private final String sessionId;
    private final RemoteWebDriver driver;
    private final SessionCommand command;
    private final RecordingService recorder;
    private final long timeoutMillis;
    /**
     * Set at construction, so a new session's timeout counts from its creation.
     */
    private volatile long lastActivity = System.currentTimeMillis();
    private volatile boolean closed;

    public SessionRunner(String sessionId, Platform platform, RemoteWebDriver driver, String attoUrl,
                         long timeoutMillis, String appiumUrl, String winAppDriverUrl) {
        this.sessionId = sessionId;
        this.driver = driver;
        this.command = new SessionCommand(driver, platform, appiumUrl, winAppDriverUrl);
        this.recorder = new RecordingService(attoUrl);
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public SessionCommand command() {
        lastActivity = System.currentTimeMillis();
        return command;
    }

    @Override
    public RecordingService recorder() {
        lastActivity = System.currentTimeMillis();
        return recorder;
    }

    public String webDriverSessionId() {
        return driver.getSessionId() == null ? null : driver.getSessionId().toString();
    }

    public boolean isClosed() {
        // Example: with timeoutMillis 60000 and the last activity 61000 ms ago, this returns true
        // even though close() was never called.
        return closed || System.currentTimeMillis() - lastActivity > timeoutMillis;
    }

    /** Quits the driver, and an application session opened from it. */
    @Override
    public void close() {
        // Set first, so isClosed reports true even if quitting a driver fails.
        closed = true;
        command.quitApplicationSession();
        try {
            driver.quit();
        } catch (Exception e) {
            System.err.println("test-engine: quitting the driver of session " + sessionId + " failed: "
                    + e.getMessage());
        }
    }
}
