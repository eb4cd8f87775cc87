package com.draralio.testengine.service.debugger.state;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The debug run's driver and pause state, shared between the runner's gate and the debugger's
 * controls. Resume, step over and skip over only mean something to a paused run and are dropped
 * otherwise; a restart or stop waits for the next gate, and a stop also stays in force.
 */
public final class DebuggerStateService {

    /** How the debugger tells a paused run to go on. */
    public enum Command {
        RESUME, STEP_OVER, SKIP_OVER, RESTART, STOP
    }

    private static final Object LOCK = new Object();
    /**
     * Read and written outside LOCK; volatile makes a newly set driver visible to other threads.
     */
    private static volatile RemoteWebDriver remoteWebDriver;
    /**
     * These four fields are only read and written under LOCK.
     */
    private static boolean pauseRequested;
    private static boolean paused;
    private static boolean stopRequested;
    private static Command pending;

    private DebuggerStateService() {
    }

    public static RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public static void setRemoteWebDriver(RemoteWebDriver driver) {
        remoteWebDriver = driver;
    }

    public static void requestPause() {
        synchronized (LOCK) {
            pauseRequested = true;
        }
    }

    /** True once for each pause asked for. */
    public static boolean takePauseRequest() {
        synchronized (LOCK) {
            boolean requested = pauseRequested;
            pauseRequested = false;
            return requested;
        }
    }

    public static void command(Command command) {
        synchronized (LOCK) {
            boolean onlyWhenPaused = command == Command.RESUME || command == Command.STEP_OVER
                    || command == Command.SKIP_OVER;
            // Dropped silently, so a resume sent while the run is busy is not kept for a later
            // pause.
            if (onlyWhenPaused && !paused) {
                return;
            }
            if (command == Command.STOP) {
                // This sticks until clear(), so every later gate gets STOP even after pending has
                // been taken.
                stopRequested = true;
            }
            // A newer command replaces one that has not yet been taken.
            pending = command;
            LOCK.notifyAll();
        }
    }

    /** A stop in force, or a restart asked for, for the gate to act on; otherwise null. */
    public static Command takeCommand() {
        synchronized (LOCK) {
            Command command = stopRequested ? Command.STOP : pending;
            pending = null;
            return command;
        }
    }

    /** Marks the run paused and blocks until the debugger says how to go on. */
    public static Command awaitCommand() throws InterruptedException {
        synchronized (LOCK) {
            // Set under LOCK before waiting. wait releases LOCK, which lets command() see the run
            // as paused.
            paused = true;
            try {
                // The loop re-checks after spurious wakeups.
                while (pending == null && !stopRequested) {
                    LOCK.wait();
                }
                Command command = stopRequested ? Command.STOP : pending;
                pending = null;
                return command;
            } finally {
                // Also reset when interrupted, so later resumes are dropped again.
                paused = false;
            }
        }
    }

    /** Forgets the driver and all pause state. */
    public static void clear() {
        synchronized (LOCK) {
            remoteWebDriver = null;
            pauseRequested = false;
            // Lifted so that the next run is not stopped at its first gate.
            stopRequested = false;
            pending = null;
        }
    }
}
