/*
 * Holds the payload's shared_resources section as public fields that Jackson binds from snake_case
 * keys, with nested holders for adb, ios, browser, windows and host-port values. Every class
 * ignores unknown keys; absent strings and objects stay null, and absent ports stay 0.
 * SharedResourcesRequestMapper reads appium_url, device_udid, the ios ports, winappdriver_url,
 * browser version and asset_proxy_url; the mode services read atto_url.
 */
package com.draralio.testengine.executor.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Shared resources for the driver path: mobile endpoints, supervision artifacts,
 * proxy and sidecar URLs, and the browser version.
 *
 * <p>These fields are folded into the environment via {@link SharedResourcesRequestMapper}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedResourcesRequest {

    @JsonProperty("appium_url")
    public String appiumUrl;
    @JsonProperty("adb")
    public Adb adb;
    /**
     * Also keys the iOS port registrations, so the mapper ignores the iOS ports when this is
     * blank.
     */
    @JsonProperty("device_udid")
    public String deviceUdid;
    @JsonProperty("ios")
    public Ios ios;
    @JsonProperty("browser")
    public Browser browser;
    @JsonProperty("windows")
    public Windows windows;
    @JsonProperty("asset_proxy_url")
    public String assetProxyUrl;
    @JsonProperty("api_sidecar_url")
    public String apiSidecarUrl;
    /**
     * Read directly by both mode services rather than by the mapper; it is null when the key is
     * absent.
     */
    @JsonProperty("atto_url")
    public String attoUrl;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Adb {
        @JsonProperty("host")
        public String host;
        /**
         * Being a primitive int, an absent port reads as 0, not null.
         */
        @JsonProperty("port")
        public int port;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ios {
        /**
         * The mapper treats a wda_port or mjpeg_port of 0 or below as unset and registers nothing
         * for it.
         */
        @JsonProperty("wda_port")
        public int wdaPort;
        @JsonProperty("mjpeg_port")
        public int mjpegPort;
        @JsonProperty("tunneld_url")
        public String tunneldUrl;
        @JsonProperty("supervision_p12_path")
        public String supervisionP12Path;
        @JsonProperty("supervision_p12_password")
        public String supervisionP12Password;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Browser {
        @JsonProperty("name")
        public String name;
        @JsonProperty("binary")
        public String binary;
        @JsonProperty("version")
        public String version;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Windows {
        @JsonProperty("winappdriver_url")
        public String winAppDriverUrl;
        /**
         * Reuses the shared HostPort holder, so an absent port here also reads as 0.
         */
        @JsonProperty("wintestautomation")
        public HostPort winTestAutomation;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostPort {
        @JsonProperty("host")
        public String host;
        @JsonProperty("port")
        public int port;
    }
}
