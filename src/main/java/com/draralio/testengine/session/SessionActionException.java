package com.draralio.testengine.session;

/** A session action the device could not carry out. */
public class SessionActionException extends Exception {
    /**
     * The message starts with the action that failed, and the cause keeps the underlying driver
     * failure.
     */
    public SessionActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
