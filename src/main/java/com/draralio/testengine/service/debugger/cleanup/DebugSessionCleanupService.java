package com.draralio.testengine.service.debugger.cleanup;

import com.draralio.testengine.service.debugger.DebugPointManagerService;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

/** Clears what a debug session leaves behind: debug points, pause state and the stored driver. */
public final class DebugSessionCleanupService {

    private DebugSessionCleanupService() {
    }

    /**
     * Drops the stored driver without quitting it; DetachHandlerService quits it. Open event
     * streams are left as they are.
     */
    public static void cleanup() {
        DebugPointManagerService.setDebugPointsList(null);
        DebuggerStateService.clear();
    }
}
