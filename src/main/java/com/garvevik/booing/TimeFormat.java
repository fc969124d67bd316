package com.garvevik.booing;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormat {

  private TimeFormat() {
  }

  /**
   * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times give "0:00".
   */
  static String format(int ms) {
    int seconds = Math.max(ms, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    seconds %= 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
