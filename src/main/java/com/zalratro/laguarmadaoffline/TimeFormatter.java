package com.zalratro.laguarmadaoffline;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public class TimeFormatter {
  /**
   * @param milliseconds a time in ms
   * @return the time as m:ss, or h:mm:ss from one hour on
   */
  public static String format(int milliseconds) {
    // Negative times show as 0:00. Example: 3725000 ms is 3725 s, giving 1:02:05; 65000 ms gives
    // 1:05.
    int seconds = Math.max(milliseconds, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    seconds = seconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
