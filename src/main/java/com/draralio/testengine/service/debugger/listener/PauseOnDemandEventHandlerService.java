package com.draralio.testengine.service.debugger.listener;

import com.draralio.testengine.service.debugger.state.DebuggerStateService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService.Command;

/** Pauses the run before its next step. */
public final class PauseOnDemandEventHandlerService {

    private PauseOnDemandEventHandlerService() {
    }

    public static void handlePause() {
        DebuggerStateService.requestPause();
    }
}
