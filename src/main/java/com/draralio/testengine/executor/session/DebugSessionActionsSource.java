/*
 * Supplies session commands and a recorder to session-action handlers during a debug run.
 * command() keeps one cached SessionCommand per driver instance, while recorder() always returns
 * the single RecordingService created in the constructor.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.session.RecordingService;
import com.draralio.testengine.session.SessionActionsSource;
import com.draralio.testengine.session.SessionCommand;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Session-actions source for a debug run: resolves the debug session's
 * RemoteWebDriver from {@link DebuggerStateService} on demand, so commands act
 * on the live driver. The SessionCommand is rebuilt whenever that driver
 * changes.
 */
public final class DebugSessionActionsSource implements SessionActionsSource {
    private final Platform platform;
    private final String appiumUrl;
    private final String winAppDriverUrl;
    private final RecordingService recorder;

    /**
     * Driver the cached command was built against; it is compared by identity, so any new driver
     * object forces a rebuild.
     */
    private RemoteWebDriver boundDriver;
    private SessionCommand command;

    public DebugSessionActionsSource(Platform platform, String appiumUrl, String winAppDriverUrl, String attoUrl) {
        this.platform = platform;
        this.appiumUrl = appiumUrl;
        this.winAppDriverUrl = winAppDriverUrl;
        // Built once, so the same recorder stays in use when a driver change rebuilds the command.
        this.recorder = new RecordingService(attoUrl);
    }

    /**
     * Synchronized so concurrent requests cannot interleave the read-compare-rebuild of command
     * and boundDriver.
     */
    @Override
    public synchronized SessionCommand command() {
        final RemoteWebDriver driver = DebuggerStateService.getRemoteWebDriver();
        // Until the debug session has a driver, callers get this exception instead of a command.
        if (driver == null) {
            throw new IllegalStateException("debug driver not ready");
        }
        if (command == null || boundDriver != driver) {
            command = new SessionCommand(driver, platform, appiumUrl, winAppDriverUrl);
            boundDriver = driver;
        }
        return command;
    }

    @Override
    public RecordingService recorder() {
        return recorder;
    }
}
