/*
 * Copies non-blank shared resource values onto the environment's settings, creating the settings
 * object when it is absent, and registers iOS WDA and MJPEG ports per device. Each value is
 * applied only when set, so values already in the environment survive a missing or blank shared
 * value. It changes the environment in place and runs in loadPayload right after parsing.
 */
package com.draralio.testengine.executor.payload;

import com.draralio.testengine.drivers.IOSNativeDriverManager;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.EnvironmentSettings;

/**
 * Folds {@link SharedResourcesRequest} values into the environment settings and
 * registers iOS device ports.
 */
public final class SharedResourcesRequestMapper {

    private SharedResourcesRequestMapper() {
    }

    public static void apply(ExecutorRequest payload) {
        apply(payload.environment(), payload.sharedResources());
    }

    static void apply(EnvironmentEntity environment, SharedResourcesRequest shared) {
        // Null on either side is a no-op that leaves the environment's settings untouched.
        if (environment == null || shared == null) {
            return;
        }
        EnvironmentSettings settings = environment.getEnvSettings();
        if (settings == null) {
            settings = new EnvironmentSettings();
            environment.setEnvSettings(settings);
        }

        if (isSet(shared.appiumUrl)) {
            settings.setAppiumUrl(shared.appiumUrl);
        }
        if (isSet(shared.deviceUdid)) {
            settings.setDeviceUniqueId(shared.deviceUdid);
        }

        // Registration needs a positive port and a non-blank device id; for example, wda_port 8100
        // without device_udid registers nothing.
        if (shared.ios != null && shared.ios.wdaPort > 0 && isSet(shared.deviceUdid)) {
            IOSNativeDriverManager.setWdaPortForDevice(shared.deviceUdid, shared.ios.wdaPort);
        }
        if (shared.ios != null && shared.ios.mjpegPort > 0 && isSet(shared.deviceUdid)) {
            IOSNativeDriverManager.setMjpegPortForDevice(shared.deviceUdid, shared.ios.mjpegPort);
        }

        if (shared.windows != null && isSet(shared.windows.winAppDriverUrl)) {
            settings.setWinAppDriverUrl(shared.windows.winAppDriverUrl);
        }

        if (shared.browser != null && isSet(shared.browser.version)) {
            settings.setBrowserVersion(shared.browser.version);
        }

        if (isSet(shared.assetProxyUrl)) {
            settings.setAssetProxyUrl(shared.assetProxyUrl);
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as unset.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isBlank();
    }
}
