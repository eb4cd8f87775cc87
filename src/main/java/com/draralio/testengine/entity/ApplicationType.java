package com.draralio.testengine.entity;

/** Kind of application under test; it picks the driver a run or session opens. */
public enum ApplicationType {
    WEB_APPLICATION, ANDROID_NATIVE, IOS_NATIVE, WINDOWS_DESKTOP;

    public static boolean isMobileApp(ApplicationType type) {
        // A null type is not mobile. Web and Windows desktop are not mobile either.
        return type == ANDROID_NATIVE || type == IOS_NATIVE;
    }
}
