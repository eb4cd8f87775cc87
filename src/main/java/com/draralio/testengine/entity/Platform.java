package com.draralio.testengine.entity;

/** Operating system of the device or host a run targets. */
public enum Platform {
    /**
     * Only IOS changes how a driver is built, adding the registered WebDriverAgent and MJPEG
     * ports.
     */
    ANDROID, IOS, WINDOWS, LINUX, MAC
}
