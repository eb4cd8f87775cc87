package com.draralio.testengine.nlpsnippets.model;

import java.util.List;

/** The window handles open in one web view context. */
public record WebViewWindowHandles(String contextName, List<String> windowHandles) {
}
