/*
 * Mutable request bean holding platform, locator and input values for a driver action, each
 * exposed through a plain getter and setter pair. Every field is a reference type that starts
 * null, so a caller must treat any unset field as absent.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.entity.LocatorType;
import com.draralio.testengine.entity.Platform;

/**
 * Driver-actions request body (platform/locator/keys/...).
 */
public class DriverSessionActionRequest {
    private Platform platform;
    private LocatorType locatorType;
    private String byValue;
    /**
     * Boxed Integer, so an omitted index stays null and can be told apart from zero.
     */
    private Integer index;
    private String webViewName;
    private String keys;
    private String applicationName;
    private String elementName;

    public Platform getPlatform() {
        return platform;
    }

    /**
     * Setters store values as given with no validation, so null and empty strings pass through
     * unchanged.
     */
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public LocatorType getLocatorType() {
        return locatorType;
    }

    public void setLocatorType(LocatorType locatorType) {
        this.locatorType = locatorType;
    }

    public String getByValue() {
        return byValue;
    }

    public void setByValue(String byValue) {
        this.byValue = byValue;
    }

    /**
     * Returns null when no index was set; unboxing that into an int without a check throws
     * NullPointerException.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getWebViewName() {
        return webViewName;
    }

    public void setWebViewName(String webViewName) {
        this.webViewName = webViewName;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }
}
