package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;

/** Pauses the run before its next step. */
public final class PauseOnDemandEventHandlerService {

    private PauseOnDemandEventHandlerService() {
    }

    /**
     * Requests made before the gate takes one collapse into a single pause.
     */
    public static void handlePause() {
        DebuggerStateService.requestPause();
    }
}
