package com.draralio.testengine.entity;

/** Lifecycle states reported to the cloud server for a mobile inspection. */
public enum MobileInspectionStatus {
    STARTED, FINISHED
}
