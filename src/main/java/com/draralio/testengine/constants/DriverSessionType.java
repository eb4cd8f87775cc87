package com.draralio.testengine.constants;

/** Why a driver is opened: an environment's run or recorder session. */
public enum DriverSessionType {
    /**
     * DriverManager keeps this type only for its log lines.
     */
    ENVIRONMENT_SESSION
}
