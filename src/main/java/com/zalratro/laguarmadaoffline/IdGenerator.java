package com.zalratro.laguarmadaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent keeps its own extras.
 */
public class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  public static int next() {
    // Numbering starts at 1, and the atomic increment means two threads never get the same code.
    return lastId.incrementAndGet();
  }
}
