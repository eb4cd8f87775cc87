package com.draralio.testengine.executor.support;

import com.draralio.testengine.thread.ThreadPoolManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers every async upload pool the engine touches at startup, and drains
 * them at shutdown.
 */
public final class ExecutorUploadPools {

    /**
     * Pool names are shared with ThreadPoolManager, so renaming one here without changing its
     * users points uploads at a pool that was never created.
     */
    private static final List<String> POOLS = List.of(
            "SCREENSHOT_UPLOAD",
            "EXECUTION_LOG_UPLOAD",
            "FAILED_STEP_PAGE_SOURCE_UPLOAD",
            "ACCESSIBILITY_TESTING_UPLOADS",
            "AUTO_HEAL_RESULT_UPLOAD",
            "AI_HEAL_CONTEXT_UPLOAD"
    );
    /**
     * The 2-minute wait applies to each pool in turn, so six pools can take up to 12 minutes in
     * total at shutdown.
     */
    private static final long DRAIN_TIMEOUT_MINUTES = 2;

    private ExecutorUploadPools() {
    }

    /** Creates each upload pool. */
    public static void start() {
        POOLS.forEach(ThreadPoolManager::createVirtualThreadPool);
    }

    /** Closes each pool, waiting up to the drain timeout for pending uploads. */
    public static void drain() {
        // Pools are closed one after another in list order, not in parallel.
        POOLS.forEach(name -> ThreadPoolManager.closeVirtualThreadPool(name, DRAIN_TIMEOUT_MINUTES, TimeUnit.MINUTES));
    }
}
