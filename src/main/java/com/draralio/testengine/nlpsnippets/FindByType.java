package com.draralio.testengine.nlpsnippets;

import com.draralio.testengine.entity.LocatorType;

import io.appium.java_client.AppiumBy;

import org.openqa.selenium.By;

/** Element search strategies, each with the locator it maps to in a browser and in a native app. */
public enum FindByType {
    XPATH, ID, NAME, CLASS_NAME, CSS_SELECTOR, ACCESSIBILITY_ID;

    /** The strategy of the same name as the locator type; null for a null type. */
    public static FindByType getType(LocatorType locatorType) {
        // valueOf by name, so a LocatorType constant without a same-named constant here throws
        // IllegalArgumentException.
        return locatorType == null ? null : valueOf(locatorType.name());
    }

    /**
     * Native apps take Appium's strategies (W3C browsers would turn an id into a CSS selector, which
     * a native context does not understand).
     */
    public By toBy(String value, boolean nativeApp) {
        return switch (this) {
            // XPath and CSS selectors are the same in both contexts.
            case XPATH -> By.xpath(value);
            case ID -> nativeApp ? AppiumBy.id(value) : By.id(value);
            case NAME -> nativeApp ? AppiumBy.name(value) : By.name(value);
            case CLASS_NAME -> nativeApp ? AppiumBy.className(value) : By.className(value);
            case CSS_SELECTOR -> By.cssSelector(value);
            // Accessibility ids exist only as an Appium strategy, so this is used in a browser
            // too.
            case ACCESSIBILITY_ID -> AppiumBy.accessibilityId(value);
        };
    }
}
