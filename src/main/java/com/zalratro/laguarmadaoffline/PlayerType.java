package com.zalratro.laguarmadaoffline;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
  /**
   * STREAM is the only value.
   */
  STREAM
}
