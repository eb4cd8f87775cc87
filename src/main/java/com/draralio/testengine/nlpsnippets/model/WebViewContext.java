package com.draralio.testengine.nlpsnippets.model;

/** A web view context of the app, by the name the driver gives it. */
public record WebViewContext(String name) {
}
