package com.draralio.testengine.executor.payload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.draralio.testengine.drivers.IOSNativeDriverManager;
import com.draralio.testengine.entity.EnvironmentSettings;

import org.junit.jupiter.api.Test;

class PayloadLoadingTest {

    private static ExecutorRequest load(String json) throws Exception {
        ExecutorRequest request = ExecutorRequestReader.parse(json);
        SharedResourcesRequestMapper.apply(request);
        return request;
    }

    @Test
    void sharedResourcesLandInTheSettingsAndRegisterIosPorts() throws Exception {
        ExecutorRequest request = load("""
                {"applicationType": "IOS_NATIVE", "futureField": 1, "envSettings": {"os": "IOS"},
                 "shared_resources": {"appium_url": "http://appium", "device_udid": "udid-9",
                   "ios": {"wda_port": 8101, "mjpeg_port": 9101},
                   "windows": {"winappdriver_url": "http://wad"}, "browser": {"version": "156"},
                   "asset_proxy_url": "http://assets"}}""");
        EnvironmentSettings settings = request.environment().getEnvSettings();
        assertEquals("http://appium", settings.getAppiumUrl());
        assertEquals("udid-9", settings.getDeviceUniqueId());
        assertEquals("http://wad", settings.getWinAppDriverUrl());
        assertEquals("156", settings.getBrowserVersion());
        assertEquals("http://assets", settings.getAssetProxyUrl());
        assertEquals(8101, IOSNativeDriverManager.getWdaPortForDevice("udid-9"));
        assertEquals(9101, IOSNativeDriverManager.getMjpegPortForDevice("udid-9"));
    }

    @Test
    void blankSharedValuesLeaveTheSettingsAlone() throws Exception {
        ExecutorRequest request = load("""
                {"envSettings": {"appiumUrl": "http://kept", "deviceUniqueId": "kept-udid"},
                 "shared_resources": {"appium_url": " ", "device_udid": "", "ios": {"wda_port": 8102},
                   "browser": {"version": ""}}}""");
        EnvironmentSettings settings = request.environment().getEnvSettings();
        assertEquals("http://kept", settings.getAppiumUrl());
        assertEquals("kept-udid", settings.getDeviceUniqueId());
        assertNull(settings.getBrowserVersion());
        assertNull(IOSNativeDriverManager.getWdaPortForDevice("kept-udid"));
    }
}
