package com.draralio.testengine.service.debugger;

import java.util.List;
import java.util.Set;

/** The step ids a debug run pauses at. */
public final class DebugPointManagerService {

    /**
     * Always replaced whole and never changed in place, so one volatile read gives a complete set
     * without a lock.
     */
    private static volatile Set<Long> debugPoints = Set.of();

    private DebugPointManagerService() {
    }

    /** Replaces the whole set; null clears it. */
    public static void setDebugPointsList(List<Long> stepIds) {
        // Duplicates collapse. A null id in the list makes Set.copyOf throw and leaves the old set
        // in place.
        debugPoints = stepIds == null ? Set.of() : Set.copyOf(stepIds);
    }

    public static boolean isDebugPoint(Long stepId) {
        return stepId != null && debugPoints.contains(stepId);
    }
}
