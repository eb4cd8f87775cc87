package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

/** Runs the paused step and pauses at the next one. */
public final class StepOverEventHandlerService {

    private StepOverEventHandlerService() {
    }

    /**
     * Dropped without error unless the run is blocked in awaitCommand, so the caller sees no
     * failure.
     */
    public static void handleStepOver(Long stepId) {
        DebuggerStateService.command(Command.STEP_OVER);
    }
}
