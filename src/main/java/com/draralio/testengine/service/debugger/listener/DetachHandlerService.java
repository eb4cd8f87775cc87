package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

import org.openqa.selenium.remote.RemoteWebDriver;

/** Detaches the debugger from the run: quits the debug driver and stops the run. */
public final class DetachHandlerService {

    private DetachHandlerService() {
    }

    /**
     * A failed quit is only logged, and the stop is still sent. The stored driver reference is
     * left set.
     */
    public static void quitDriver(Long tenantId, Long testCaseResultId) {
        // Quit before the stop lets the run go on, so the run's own quit does not race this one.
        RemoteWebDriver driver = DebuggerStateService.getRemoteWebDriver();
        if (driver != null) {
            try {
                driver.quit();
            } catch (Exception e) {
                System.err.println("test-engine: quitting the debug driver of test case result " + testCaseResultId
                        + " (tenant " + tenantId + ") failed: " + e.getMessage());
            }
        }
        // STOP stays in force, so the run stops at its next gate even if it is not paused now.
        DebuggerStateService.command(Command.STOP);
    }
}
