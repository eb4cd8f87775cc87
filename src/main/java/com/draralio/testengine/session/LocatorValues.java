package com.draralio.testengine.session;

import java.util.List;

/** Locators that each match exactly one element, the element asked about, in the live page source. */
public record LocatorValues(List<String> values) {
}
