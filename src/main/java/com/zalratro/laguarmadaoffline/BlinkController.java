package com.zalratro.laguarmadaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start and stop.
 */
public class BlinkController {
  private static final long TICK_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      // The loop reposts itself after each tick, so ticks go on until stop removes it.
      handler.postDelayed(this, TICK_MILLIS);
    }
  };

  public BlinkController(Runnable tick) {
    this.tick = tick;
  }

  public void start() {
    // Clearing first means a second start restarts the wait rather than running two loops at once.
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, TICK_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
