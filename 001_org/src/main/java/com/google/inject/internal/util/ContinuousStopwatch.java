package com.google.inject.internal.util;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A stopwatch that starts at construction time and resets each time {@link #reset} is called.
 *
 */
@NotThreadSafe
public final class ContinuousStopwatch {

  private final Logger logger = Logger.getLogger(ContinuousStopwatch.class.getName());

  private final Stopwatch stopwatch;

  public ContinuousStopwatch(Stopwatch stopwatch) {
    this.stopwatch = stopwatch;
    // Starts timing at construction; whatever elapsed time the supplied stopwatch already held is
    // discarded by this first reset.
    reset();
  }

  /**
   * Resets the stopwatch and returns the time since it was last reset.

   */
  public long reset() {
    long elapsedTimeMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
    // Stop and clear before restarting. Guava's Stopwatch throws IllegalStateException when
    // start() is called on a stopwatch that is already running.
    stopwatch.reset();
    stopwatch.start();
    return elapsedTimeMs;
  }

  /**
   * Resets the stopwatch, and logs the time since it was last reset, with the specified label.

   */
  public void resetAndLog(String label) {
    // reset() runs even when FINE logging is off, because the message string is built before
    // logger.fine is called.
    logger.fine(label + ": " + reset() + "ms");
  }
}
