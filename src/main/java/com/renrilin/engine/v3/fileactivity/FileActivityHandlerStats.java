/*
 * Counts total events, scan events, interesting events, enqueued paths and enqueued sessions in
 * atomic counters that callers increment and reset. toString labels the counters with the period
 * length. equals and hashCode compare the current counter values, so two instances holding the
 * same five counts at that moment are equal.
 */
package com.renrilin.engine.v3.fileactivity;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stateful POJO which tracks how many file activity events are seen every STATS_LOG_PERIOD_MIN minutes.
 */
public class FileActivityHandlerStats {
  /**
   * Length of the stats period, in minutes.
   */
  public final static long STATS_LOG_PERIOD_MIN = 15;

  /**
   * Each counter is an AtomicLong, so increments from several threads are not lost and no locking
   * is needed.
   */
  private final AtomicLong totalEventCount = new AtomicLong(0L);
  private final AtomicLong scanEventCount = new AtomicLong(0L);
  private final AtomicLong interestingEventCount = new AtomicLong(0L);

  private final AtomicLong pathsEnqueued = new AtomicLong(0L);
  private final AtomicLong sessionsEnqueued = new AtomicLong(0L);

  public FileActivityHandlerStats() {
  }

  /**
   * Seeds each counter with the given value; the result compares equal to a live instance whose
   * counters hold the same five numbers.
   */
  public FileActivityHandlerStats(final long totalEventCount, final long scanEventCount, final long interestingEventCount,
      final long pathsEnqueued, final long sessionsEnqueued) {
    this.totalEventCount.set(totalEventCount);
    this.scanEventCount.set(scanEventCount);    
    this.interestingEventCount.set(interestingEventCount);
    this.pathsEnqueued.set(pathsEnqueued);
    this.sessionsEnqueued.set(sessionsEnqueued);
  }

  public void incrementTotalEventCount() {
    totalEventCount.incrementAndGet();
  }

  public void incrementScanEventCount() {
    scanEventCount.incrementAndGet();
  }

  public void incrementInterestingEventCount() {
    interestingEventCount.incrementAndGet();
  }

  public void incrementPathsEnqueuedCount() {
    pathsEnqueued.incrementAndGet();
  }

  public void incrementSessionsEnqueuedCount() {
    sessionsEnqueued.incrementAndGet();
  }

  /**
   * The counters are zeroed one at a time. A concurrent increment may therefore land before or
   * after its reset, and a concurrent reader may see a mix of old and zeroed values.
   */
  public void reset() {
    totalEventCount.set(0);
    scanEventCount.set(0);
    interestingEventCount.set(0);
    pathsEnqueued.set(0);
    sessionsEnqueued.set(0);
  }

  @Override
  public String toString() {
    return "FileActivityHandlerStats (" + STATS_LOG_PERIOD_MIN + "min)" + 
        " [totalEvents=" + totalEventCount + 
        ", interestingEvents=" + interestingEventCount +
        ", scanEvents=" + scanEventCount +
        ", pathsEnqueued=" + pathsEnqueued +
        ", sessionsEnqueued=" + sessionsEnqueued + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FileActivityHandlerStats that = (FileActivityHandlerStats) o;
    // Reads each counter once per side at the moment of the call, so the result is a point-in-time
    // comparison that can change as the counters move.
    return totalEventCount.get() == that.totalEventCount.get() &&
            scanEventCount.get() == that.scanEventCount.get() &&
            interestingEventCount.get() == that.interestingEventCount.get() &&
            pathsEnqueued.get() == that.pathsEnqueued.get() &&
            sessionsEnqueued.get() == that.sessionsEnqueued.get();
  }

  @Override
  public int hashCode() {
    // Hashes the current values rather than the AtomicLong objects, matching equals. The hash
    // therefore changes on every increment, so an instance that is still being updated keeps no
    // stable position as a hash key.
    return Objects.hash(totalEventCount.get(), scanEventCount.get(), interestingEventCount.get(), pathsEnqueued.get(),
        sessionsEnqueued.get());
  }
}
