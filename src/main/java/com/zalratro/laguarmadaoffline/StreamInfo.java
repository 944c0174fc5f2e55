package com.zalratro.laguarmadaoffline;

import java.util.Locale;

/**
 * What a track plays, named by the words of a screen's track types array: a file bundled in the
 * assets, a remote audio file, a live stream, or a podcast feed.
 */
public enum StreamInfo {
  ASSET, URL, STREAM, RSS;

  /**
   * @param type one of the words asset, url, stream and rss
   */
  static StreamInfo of(String type) {
    // ROOT makes the result the same under every device locale; an unknown word throws
    // IllegalArgumentException, a null one NullPointerException.
    return valueOf(type.toUpperCase(Locale.ROOT));
  }

  /**
   * @return true for a live stream, which has no end and cannot be downloaded
   */
  public boolean isLive() {
    return this == STREAM;
  }
}
