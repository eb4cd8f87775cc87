package com.draralio.testengine.executor.session;

import java.util.List;

/**
 * Step ids to break at, keyed by the test-case result.
 */
public class DebugPointsRequest {
    public Long testCaseResultId;
    /**
     * Sent to /debugpoints, this list replaces the whole breakpoint set.
     */
    public List<Long> debugPoints;
}
