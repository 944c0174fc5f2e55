package com.zalratro.laguarmadaoffline;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers keep its name in
 * their shared preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
  /**
   * Names are kept in preferences and sent in broadcasts, so renaming a constant breaks stored
   * values.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
