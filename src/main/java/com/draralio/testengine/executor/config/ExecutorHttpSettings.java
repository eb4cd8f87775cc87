/*
 * Reads three integer HTTP settings, each first from a JVM system property and then from the
 * environment variable of the same name. A value is kept only if it parses and lies within its
 * range; otherwise the default is used. readTimeoutMs converts its value from seconds to
 * milliseconds.
 */
package com.draralio.testengine.executor.config;

import java.util.function.UnaryOperator;

/**
 * Resolves HTTP client tuning from JVM system properties / environment variables, with defaults. Used by {@link ExecutorHttpClient}.
 */
final class ExecutorHttpSettings {

  private static final String LOG_PREFIX = "test-engine executor: ";

  static final String MAX_RETRIES_KEY = "TS_EXECUTOR_HTTP_MAX_RETRIES";
  static final String BACKOFF_MS_KEY = "TS_EXECUTOR_HTTP_BACKOFF_MS";
  static final String READ_TIMEOUT_SECONDS_KEY = "TS_EXECUTOR_HTTP_READ_TIMEOUT_SECONDS";

  static final int DEFAULT_MAX_RETRIES = 3;
  static final int DEFAULT_BACKOFF_MS = 3_000;
  static final int DEFAULT_READ_TIMEOUT_SECONDS = 60;

  private ExecutorHttpSettings() {
  }

  static int maxRetries() {
    return readInt(ExecutorHttpSettings::lookup,
        new Bound(MAX_RETRIES_KEY, DEFAULT_MAX_RETRIES, 0, 100));
  }

  /**
   * The range is checked as an int and then widened to long.
   */
  static long retryWaitMs() {
    return readInt(ExecutorHttpSettings::lookup,
        new Bound(BACKOFF_MS_KEY, DEFAULT_BACKOFF_MS, 0, 120_000));
  }

  static int readTimeoutMs() {
    Bound bound = new Bound(READ_TIMEOUT_SECONDS_KEY,
        DEFAULT_READ_TIMEOUT_SECONDS, 1, 600);
    // The range 1 to 600 seconds gives 1,000 to 600,000 ms, so the multiplication cannot overflow.
    return readInt(ExecutorHttpSettings::lookup, bound) * 1000;
  }

  record Bound(String key, int fallback, int min, int max) {

  }

  /**
   * A missing or blank value returns the fallback silently, while an unparsable or out-of-range
   * value also logs a warning. Example: TS_EXECUTOR_HTTP_MAX_RETRIES=150 exceeds 100, so a warning
   * is printed and 3 is used.
   */
  static int readInt(UnaryOperator<String> lookup, Bound bound) {
    String raw = lookup.apply(bound.key());
    if (raw == null || raw.isBlank()) {
      return bound.fallback();
    }
    try {
      int value = Integer.parseInt(raw.trim());
      if (value >= bound.min() && value <= bound.max()) {
        return value;
      }
    } catch (NumberFormatException ignored) {
      // fall through to default
    }
    System.err.println(LOG_PREFIX + "ignoring " + bound.key() + "=" + raw
        + ", expected " + bound.min() + "-" + bound.max()
        + "; using " + bound.fallback());
    return bound.fallback();
  }

  /**
   * A blank system property counts as unset, so the environment variable is consulted next.
   */
  private static String lookup(String key) {
    String value = System.getProperty(key);
    if (value == null || value.isBlank()) {
      value = System.getenv(key);
    }
    return value;
  }
}
