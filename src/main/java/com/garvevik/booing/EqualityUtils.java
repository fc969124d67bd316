package com.garvevik.booing;

/**
 * Null-safe equality.
 */
final class EqualityUtils {

  private EqualityUtils() {
  }

  /**
   * Returns true if both are null or a equals b.
   */
  static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
