/*
 * Keeps two concurrent maps from device UDID to WebDriverAgent port and MJPEG port. The setters
 * register ports, and DriverManager reads them when it builds iOS capabilities. A null UDID
 * returns null without reaching the maps, which reject null keys.
 */
package com.draralio.testengine.drivers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** WebDriverAgent and MJPEG ports per iOS device UDID, handed to the driver when it is created. */
public final class IOSNativeDriverManager {

    private static final Map<String, Integer> WDA_PORTS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> MJPEG_PORTS = new ConcurrentHashMap<>();

    private IOSNativeDriverManager() {
    }

    /**
     * Registering the same UDID again replaces its port.
     */
    public static void setWdaPortForDevice(String udid, int port) {
        WDA_PORTS.put(udid, port);
    }

    public static void setMjpegPortForDevice(String udid, int port) {
        MJPEG_PORTS.put(udid, port);
    }

    public static Integer getWdaPortForDevice(String udid) {
        return udid == null ? null : WDA_PORTS.get(udid);
    }

    public static Integer getMjpegPortForDevice(String udid) {
        return udid == null ? null : MJPEG_PORTS.get(udid);
    }
}
