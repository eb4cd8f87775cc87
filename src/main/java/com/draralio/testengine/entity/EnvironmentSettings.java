/*
 * Plain bean of where a run executes, read by TestDeviceRunner and DriverManager.
 */
package com.draralio.testengine.entity;

/** Where and on what a run happens: device host URLs, device id, browser and cloud server. */
public class EnvironmentSettings {
    /**
     * The runner passes os to DriverManager and falls back to platform only when os is null. Only
     * IOS there triggers the port lookups.
     */
    private Platform os;
    private Platform platform;
    /**
     * Appium server for Android and iOS; it must be a valid absolute URL whenever either of them
     * is used.
     */
    private String appiumUrl;
    /**
     * Endpoint for WINDOWS_DESKTOP sessions, which must also be a valid absolute URL.
     */
    private String winAppDriverUrl;
    /**
     * Sent as appium:udid unless it is null or blank, and used as the key for the iOS port
     * lookups.
     */
    private String deviceUniqueId;
    private String browserVersion;
    private String assetProxyUrl;
    private String serverUrl;

    public Platform getOs() {
        return os;
    }

    public void setOs(Platform os) {
        this.os = os;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getAppiumUrl() {
        return appiumUrl;
    }

    public void setAppiumUrl(String appiumUrl) {
        this.appiumUrl = appiumUrl;
    }

    public String getWinAppDriverUrl() {
        return winAppDriverUrl;
    }

    public void setWinAppDriverUrl(String winAppDriverUrl) {
        this.winAppDriverUrl = winAppDriverUrl;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.deviceUniqueId = deviceUniqueId;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getAssetProxyUrl() {
        return assetProxyUrl;
    }

    public void setAssetProxyUrl(String assetProxyUrl) {
        this.assetProxyUrl = assetProxyUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
