/*
 * Keeps named virtual-thread-per-task executors in a shared concurrent map. A pool is created once
 * per name and tasks are submitted by that name. Closing removes the name before draining, so
 * submit needs a prior create and fails after close.
 */
package com.draralio.testengine.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Named virtual-thread executors for background uploads. */
public final class ThreadPoolManager {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private ThreadPoolManager() {
    }

    public static void createVirtualThreadPool(String name) {
        // Calling it again with the same name keeps the existing pool.
        POOLS.computeIfAbsent(name, key -> Executors.newVirtualThreadPerTaskExecutor());
    }

    public static void submit(String name, Runnable task) {
        // An unknown or already-closed name returns null, and the call fails with a
        // NullPointerException.
        POOLS.get(name).submit(task);
    }

    /** Stops taking work and waits up to the timeout for what is queued. */
    public static void closeVirtualThreadPool(String name, long timeout, TimeUnit unit) {
        ExecutorService pool = POOLS.remove(name);
        if (pool == null) {
            return;
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(timeout, unit)) {
                System.err.println("test-engine: pool " + name + " did not drain in time");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
