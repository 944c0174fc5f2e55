package com.zalratro.laguarmadaoffline;

import android.content.Context;

/**
 * Playback settings of the podcast screens.
 */
public class PodcastPreferences {
  /**
   * @return the player type; tracks are always streamed
   */
  public static PlayerType getStreamType(Context context) {
    // The context is never read; every call gives STREAM.
    return PlayerType.STREAM;
  }
}
