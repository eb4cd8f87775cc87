package com.draralio.testengine.nlpsnippets;

/** A search strategy and the value to search for. */
public record ElementSearchCriteria(FindByType findByType, String byValue) {
}
