package com.draralio.testengine.entity;

/** How a step or recorder request locates its element. */
public enum LocatorType {
    /**
     * Names must match FindByType's constants, because getType maps them by name.
     */
    XPATH, ID, NAME, CLASS_NAME, CSS_SELECTOR, ACCESSIBILITY_ID
}
