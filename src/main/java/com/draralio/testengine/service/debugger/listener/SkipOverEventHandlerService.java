/*
 * Sends skip over to the shared debugger state, which acts on it only while the run is paused and
 * otherwise drops it.
 */
package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

/** Skips the paused step and goes on. */
public final class SkipOverEventHandlerService {

    private SkipOverEventHandlerService() {
    }

    public static void handleSkipOverEvent(Long stepId) {
        DebuggerStateService.command(Command.SKIP_OVER);
    }
}
