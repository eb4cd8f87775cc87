package com.draralio.testengine.entity;

/** Outcome of a step or test case, as reported to the cloud server. */
public enum ResultConstant {
    /**
     * STOPPED ends the whole run, while FAILURE ends only its own test case.
     */
    SUCCESS, FAILURE, STOPPED
}
