/*
 * Sends resume to the shared debugger state, which drops the command unless the run is paused.
 */
package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

/** Lets a paused run go on. */
public final class ResumeEventHandlerService {

    private ResumeEventHandlerService() {
    }

    public static void handleResume(Long stepId) {
        DebuggerStateService.command(Command.RESUME);
    }
}
