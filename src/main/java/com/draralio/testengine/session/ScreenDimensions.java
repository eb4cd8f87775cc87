package com.draralio.testengine.session;

/** Size of the device screen in pixels. */
public record ScreenDimensions(int width, int height) {
}
