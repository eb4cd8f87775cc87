package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.exceptions.TestEngineException;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

/** Runs the current test case again from its first step, on a new driver session. */
public final class RestartSessionHandlerService {

    private RestartSessionHandlerService() {
    }

    public static void requestRestart() throws TestEngineException {
        // This needs a stored driver, which createDebugSession sets and cleanup clears. A restart
        // is not dropped when the run isn't paused; it waits for the next gate.
        if (DebuggerStateService.getRemoteWebDriver() == null) {
            throw new TestEngineException("no debug session to restart");
        }
        DebuggerStateService.command(Command.RESTART);
    }
}
