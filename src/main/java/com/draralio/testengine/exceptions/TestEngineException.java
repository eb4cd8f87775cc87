package com.draralio.testengine.exceptions;

/** A failure of the engine itself, as opposed to a failed test. */
public class TestEngineException extends Exception {
    /**
     * Checked, so callers must declare it or handle it.
     */
    public TestEngineException(String message) {
        super(message);
    }
}
