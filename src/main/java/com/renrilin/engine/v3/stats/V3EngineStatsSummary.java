/*
 * Groups per-plan, per-destination and per-backup-session statistics, plus a list of out-of-space
 * records, into one object built from four lists. Each of the three nested summary types has only
 * final fields and a private constructor, so callers create them through the matching builder. The
 * builder takes the identifying key in its constructor and collects the other values through
 * chained setters, each of which returns the same builder. build() then passes all current values
 * by position to the summary constructor. A builder keeps its values after build(), so calling
 * build() again, or after more setters, yields another independent summary. The outer constructor
 * takes lists of these finished summaries.
 */
package com.renrilin.engine.v3.stats;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.datasession.AbstractDataSession;
import com.renrilin.engine.v3.datasession.FileProcessingStats;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Stopwatch;

import java.util.List;
import java.util.Set;

/**
 * Objects of this class are a snapshot of plan, destination, backup session and out of space stats.
 */
public class V3EngineStatsSummary {

  /**
   * These three lists are final, so the references cannot be reassigned after construction. Their
   * contents are whatever the caller supplied, and they may still change through other references
   * to the same lists.
   */
  public final List<PlanStatsSummary> planStats;
  public final List<DestinationStatsSummary> destinationStats;
  public final List<BackupSessionStatsSummary> backupSessionStats;
  /**
   * Unlike the other three lists, this field is neither final nor public. It is package-visible,
   * so code in the same package may replace it after construction, and getOutOfSpaceStats returns
   * whatever it holds at that moment.
   */
  List<OutOfSpaceStats> outOfSpaceStats;


  /**
   * Stores each list reference as given, with no copying and no null checks, so a null argument
   * leaves a null field and the matching getter returns null.
   */
  public V3EngineStatsSummary(List<PlanStatsSummary> planStats,
                              List<DestinationStatsSummary> destinationStats,
                              List<BackupSessionStatsSummary> backupSessionStats,
                              List<OutOfSpaceStats> outOfSpaceStats) {
    this.planStats = planStats;
    this.destinationStats = destinationStats;
    this.backupSessionStats = backupSessionStats;
    this.outOfSpaceStats = outOfSpaceStats;
  }


  /**
   * Each getter returns the stored list itself rather than a copy. If that list is modifiable,
   * changes made through the returned list are seen by every other holder of this summary.
   */
  public List<PlanStatsSummary> getPlanStats() {
    return planStats;
  }


  public List<DestinationStatsSummary> getDestinationStats() {
    return destinationStats;
  }


  public List<BackupSessionStatsSummary> getBackupSessionStats() {
    return backupSessionStats;
  }


  public List<OutOfSpaceStats> getOutOfSpaceStats() {
    return outOfSpaceStats;
  }


  /**
   * Session figures for one plan and destination pair. Every field is final and set once by the
   * private constructor, which only code inside V3EngineStatsSummary can call; the shown caller is
   * BackupSessionStatsSummaryBuilder.build().
   */
  public static class BackupSessionStatsSummary {
    public final PlanUid planUid;
    public final DestinationGuid destinationGuid;
    public final boolean isActive;

    public final int numRemainingFilesToBackup;
    public final long numRemainingSourceBytes;

    public final int numScheduledFiles;
    public final long numScheduledBytes;
    public final int numFilesBackedUp;

    /**
     * Timestamps built through the builder hold -1 for any value the builder was never given, so
     * readers should treat -1 as not set rather than as a real time.
     */
    public final long lastBackupTimestamp;
    public final long lastCompletedBackupTimestamp;
    public final long nextBackupTimestamp;
    public final long resumeTimestamp;
    public final long nextScheduledTime;

    public final double sendRateInBytesPerSecond;
    public final double completedRateInBytesPerSecond;
    public final long sourceBytesCompleted;
    public final int filesCompleted;
    public final long actualBytesSent;


    /**
     * These three references, and status, are stored as passed, so the summary shares the
     * stopwatch, stats objects and set with whoever created them. final only stops the field from
     * being reassigned; it does not stop changes inside those objects.
     */
    public final Stopwatch sessionStopwatch;
    public final FileProcessingStats analyzingFileTodoStats;
    public final FileProcessingStats sendingFileTodoStats;


    public final Set<AbstractDataSession.Status> status;


    /**
     * Arguments are positional and many share a type, with several longs and ints in a row. Any
     * reordering here must be mirrored exactly in build(), because swapping two longs would still
     * compile. The rate parameter sessionCompletedRateInBytesPerSecond lands in
     * completedRateInBytesPerSecond. Here status comes before sessionStopwatch, while the fields
     * list them the other way round.
     */
    private BackupSessionStatsSummary(final PlanUid planUid,
                                      final DestinationGuid destinationGuid,
                                      final boolean isActive,
                                      final int numRemainingFilesToBackup,
                                      final long numRemainingSourceBytes,
                                      final int numScheduledFiles,
                                      final long numScheduledBytes,
                                      final int numFilesBackedUp,
                                      final long lastBackupTimestamp,
                                      final long lastCompletedBackupTimestamp,
                                      final long nextBackupTimestamp,
                                      final long resumeTimestamp,
                                      final long nextScheduledTime,
                                      final double sendRateInBytesPerSecond,
                                      final double sessionCompletedRateInBytesPerSecond,
                                      final long sourceBytesCompleted,
                                      final int filesCompleted,
                                      final long actualBytesSent,
                                      final Set<AbstractDataSession.Status> status,
                                      final Stopwatch sessionStopwatch,
                                      FileProcessingStats analyzingFileTodoStats,
                                      FileProcessingStats sendingFileTodoStats) {
      this.planUid = planUid;
      this.destinationGuid = destinationGuid;
      this.isActive = isActive;
      this.numRemainingFilesToBackup = numRemainingFilesToBackup;
      this.numRemainingSourceBytes = numRemainingSourceBytes;
      this.numScheduledFiles = numScheduledFiles;
      this.numScheduledBytes = numScheduledBytes;
      this.numFilesBackedUp = numFilesBackedUp;
      this.lastBackupTimestamp = lastBackupTimestamp;
      this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
      this.nextBackupTimestamp = nextBackupTimestamp;
      this.resumeTimestamp = resumeTimestamp;
      this.nextScheduledTime = nextScheduledTime;
      this.sendRateInBytesPerSecond = sendRateInBytesPerSecond;
      this.completedRateInBytesPerSecond = sessionCompletedRateInBytesPerSecond;
      this.sourceBytesCompleted = sourceBytesCompleted;
      this.filesCompleted = filesCompleted;
      this.actualBytesSent = actualBytesSent;
      this.status = status;

      this.sessionStopwatch = sessionStopwatch;
      this.analyzingFileTodoStats = analyzingFileTodoStats;
      this.sendingFileTodoStats = sendingFileTodoStats;
    }
  }


  /**
   * Collects values for one BackupSessionStatsSummary. planUid and destinationGuid are fixed at
   * construction; every other value is optional. Values never set fall back to Java defaults
   * (false, 0, 0.0, null), except the five timestamps, which start at UNSET_TIME. For example, new
   * BackupSessionStatsSummaryBuilder(plan, dest).active(true).build() yields isActive true,
   * numScheduledFiles 0, lastBackupTimestamp -1 and a null status.
   */
  public static class BackupSessionStatsSummaryBuilder {
    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;

    private boolean active;

    /**
     * Set through numRemainingFiles() and passed on as numRemainingFilesToBackup in the summary.
     */
    private int numRemainingFiles;
    private long numRemainingSourceBytes;

    private int numScheduledFiles;
    private long numScheduledBytes;
    private int numFilesBackedUp;

    // timestamps default to UNSET_TIME until set
    private static long UNSET_TIME = -1;
    /**
     * An unset time here reads as -1, whereas PlanStatsSummaryBuilder leaves its timestamps at 0.
     * The two kinds of summary therefore differ in how a missing time looks.
     */
    private long lastBackupTimestamp = UNSET_TIME;
    private long lastCompletedBackupTimestamp = UNSET_TIME;
    private long nextBackupTimestamp = UNSET_TIME;
    private long resumeTimestamp = UNSET_TIME;
    private long nextScheduledTime = UNSET_TIME;

    /**
     * Rates are doubles, and the byte and file counts are plain long and int values. The setters
     * store them without checks, so negative or out-of-range figures pass straight into the
     * summary.
     */
    private double sendRateInBytesPerSecond;
    private double completedRateInBytesPerSecond;
    private long sourceBytesCompleted;
    private int filesCompleted;
    private long actualBytesSent;

    private Stopwatch sessionStopwatch;
    private FileProcessingStats analyzingFileTodoStats;
    private FileProcessingStats sendingFileTodoStats;


    private Set<AbstractDataSession.Status> status;


    /**
     * Neither key is checked for null. Both are copied into the summary on every build() call from
     * this builder.
     */
    public BackupSessionStatsSummaryBuilder(final PlanUid planUid, final DestinationGuid destinationGuid) {
      this.planUid = planUid;
      this.destinationGuid = destinationGuid;
    }


    /**
     * Every setter overwrites the previous value and returns this builder, so calls can be chained
     * in any order and a later call for the same field wins. For example,
     * active(true).active(false) builds with isActive false.
     */
    public BackupSessionStatsSummaryBuilder active(final boolean isActive) {
      this.active = isActive;
      return this;
    }


    public BackupSessionStatsSummaryBuilder numRemainingFiles(final int numRemainingFiles) {
      this.numRemainingFiles = numRemainingFiles;
      return this;
    }


    public BackupSessionStatsSummaryBuilder numRemainingSourceBytes(final long numRemainingBytes) {
      this.numRemainingSourceBytes = numRemainingBytes;
      return this;
    }


    public BackupSessionStatsSummaryBuilder numScheduledFiles(final int numScheduledFiles) {
      this.numScheduledFiles = numScheduledFiles;
      return this;
    }


    public BackupSessionStatsSummaryBuilder numScheduledBytes(final long numScheduledBytes) {
      this.numScheduledBytes = numScheduledBytes;
      return this;
    }


    public BackupSessionStatsSummaryBuilder numFilesBackedUp(final int numFilesBackedUp) {
      this.numFilesBackedUp = numFilesBackedUp;
      return this;
    }


    public BackupSessionStatsSummaryBuilder lastBackupTimestamp(final long lastBackupTimestamp) {
      this.lastBackupTimestamp = lastBackupTimestamp;
      return this;
    }


    public BackupSessionStatsSummaryBuilder lastCompletedBackupTimestamp(final long lastCompletedBackupTimestamp) {
      this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
      return this;
    }


    public BackupSessionStatsSummaryBuilder nextBackupTimestamp(final long nextBackupTimestamp) {
      this.nextBackupTimestamp = nextBackupTimestamp;
      return this;
    }


    public BackupSessionStatsSummaryBuilder resumeTimestamp(final long resumeTimestamp) {
      this.resumeTimestamp = resumeTimestamp;
      return this;
    }


    public BackupSessionStatsSummaryBuilder nextScheduledTime(final long nextScheduledTime) {
      this.nextScheduledTime = nextScheduledTime;
      return this;
    }


    public BackupSessionStatsSummaryBuilder sendRateInBytesPerSecond(final double sendRateInBytesPerSecond) {
      this.sendRateInBytesPerSecond = sendRateInBytesPerSecond;
      return this;
    }


    public BackupSessionStatsSummaryBuilder completedRateInBytesPerSecond(final double completedRateInBytesPerSecond) {
      this.completedRateInBytesPerSecond = completedRateInBytesPerSecond;
      return this;
    }


    public BackupSessionStatsSummaryBuilder sourceBytesCompleted(final long sourceBytesCompleted) {
      this.sourceBytesCompleted = sourceBytesCompleted;
      return this;
    }


    public BackupSessionStatsSummaryBuilder filesCompleted(final int filesCompleted) {
      this.filesCompleted = filesCompleted;
      return this;
    }


    public BackupSessionStatsSummaryBuilder actualBytesSent(final long actualBytesSent) {
      this.actualBytesSent = actualBytesSent;
      return this;
    }


    /**
     * The set is kept by reference, so adding to or removing from it after build() also changes
     * the status seen by summaries already built from it.
     */
    public V3EngineStatsSummary.BackupSessionStatsSummaryBuilder status(final Set<AbstractDataSession.Status> status) {
      this.status = status;
      return this;
    }


    /**
     * Stored as the Stopwatch object itself rather than as a value read from it.
     */
    public V3EngineStatsSummary.BackupSessionStatsSummaryBuilder sessionStopwatch(Stopwatch sessionStopwatch) {
      this.sessionStopwatch = sessionStopwatch;
      return this;
    }


    public V3EngineStatsSummary.BackupSessionStatsSummaryBuilder analyzingFileTodoStats(FileProcessingStats analyzingFileTodo) {
      this.analyzingFileTodoStats = analyzingFileTodo;
      return this;
    }


    public V3EngineStatsSummary.BackupSessionStatsSummaryBuilder sendingFileTodoStats(FileProcessingStats sendingFileTodo) {
      this.sendingFileTodoStats = sendingFileTodo;
      return this;
    }


    /**
     * Passes every current value to the private constructor in its declared order. The builder is
     * not reset, so a second build() returns a new summary with the same values plus any setters
     * called in between.
     */
    public BackupSessionStatsSummary build() {
      return new BackupSessionStatsSummary(planUid, destinationGuid, active, numRemainingFiles, numRemainingSourceBytes,
                                           numScheduledFiles, numScheduledBytes, numFilesBackedUp, lastBackupTimestamp,
                                           lastCompletedBackupTimestamp, nextBackupTimestamp, resumeTimestamp,
                                           nextScheduledTime, sendRateInBytesPerSecond, completedRateInBytesPerSecond,
                                           sourceBytesCompleted, filesCompleted, actualBytesSent, status,
                                           sessionStopwatch, analyzingFileTodoStats, sendingFileTodoStats);
    }
  }


  /**
   * Scan figures for a single plan. Its final fields are set only through the private constructor,
   * which PlanStatsSummaryBuilder.build() calls.
   */
  public static class PlanStatsSummary {
    public final PlanUid planUid;
    public final boolean scanning;
    public final long lastScanStartedTs;
    public final long lastScanSucceededTs;
    public final int numFilesScanned;
    public final long numBytesScanned;


    private PlanStatsSummary(final PlanUid planUid,
                             final boolean scanning,
                             final long lastScanStartedTs,
                             final long lastScanSucceededTs,
                             final int numFilesScanned,
                             final long numBytesScanned) {
      this.planUid = planUid;
      this.scanning = scanning;
      this.lastScanStartedTs = lastScanStartedTs;
      this.lastScanSucceededTs = lastScanSucceededTs;

      this.numFilesScanned = numFilesScanned;
      this.numBytesScanned = numBytesScanned;
    }
  }


  /**
   * Only planUid is required. If their setters are not called, scanning defaults to false and both
   * timestamps and both counts default to 0, so an unset timestamp reads as 0 rather than the -1
   * used by the session builder.
   */
  public static class PlanStatsSummaryBuilder {
    private final PlanUid planUid;
    private boolean scanning;
    private long lastScanStartedTs;
    private long lastScanSucceededTs;
    private int numFilesScanned;
    private long numBytesScanned;


    public PlanStatsSummaryBuilder(final PlanUid planUid) {
      this.planUid = planUid;
    }


    public PlanStatsSummaryBuilder scanning(final boolean scanning) {
      this.scanning = scanning;
      return this;
    }


    /**
     * The setter names spell out Timestamp, while the fields and the summary use the shorter Ts
     * form; both refer to the same value.
     */
    public PlanStatsSummaryBuilder lastScanStartedTimestamp(final long lastScanStartedTs) {
      this.lastScanStartedTs = lastScanStartedTs;
      return this;
    }


    public PlanStatsSummaryBuilder lastScanSucceededTimestamp(final long lastScanSucceededTs) {
      this.lastScanSucceededTs = lastScanSucceededTs;
      return this;
    }


    public PlanStatsSummaryBuilder numFilesScanned(final int numFilesScanned) {
      this.numFilesScanned = numFilesScanned;
      return this;
    }


    public PlanStatsSummaryBuilder numBytesScanned(final long numBytesScanned) {
      this.numBytesScanned = numBytesScanned;
      return this;
    }


    /**
     * Builds a fresh PlanStatsSummary from the current values each time it is called; the builder
     * stays usable afterward.
     */
    public PlanStatsSummary build() {
      return new PlanStatsSummary(planUid, scanning, lastScanStartedTs, lastScanSucceededTs, numFilesScanned,
                                  numBytesScanned);
    }
  }


  /**
   * Archive size plus read and write rates for one destination. Like the other summaries, it can
   * only be constructed from within this class.
   */
  public static class DestinationStatsSummary {
    public final DestinationGuid destinationGuid;
    public final long remoteArchiveSize;
    public final double currentWriteRateInBytesPerSec;
    public final double currentReadRateInBytesPerSec;

    public final double avgWriteRateInBytesPerSec;
    public final double avgReadRateInBytesPerSec;


    private DestinationStatsSummary(final DestinationGuid destinationGuid,
                                    final long remoteArchiveSize,
                                    final double currentWriteRateInBytesPerSec,
                                    final double currentReadRateInBytesPerSec,
                                    final double avgWriteRateInBytesPerSec,
                                    final double avgReadRateInBytesPerSec) {
      this.destinationGuid = destinationGuid;
      this.remoteArchiveSize = remoteArchiveSize;
      this.currentWriteRateInBytesPerSec = currentWriteRateInBytesPerSec;
      this.currentReadRateInBytesPerSec = currentReadRateInBytesPerSec;
      this.avgWriteRateInBytesPerSec = avgWriteRateInBytesPerSec;
      this.avgReadRateInBytesPerSec = avgReadRateInBytesPerSec;
    }
  }


  /**
   * Holds the key as destGuid and the rates under names ending in PerSecond. build() maps them by
   * position onto the summary's destinationGuid and PerSec fields. The four double rates must stay
   * in the same order on both sides, or current and average values would be swapped without any
   * compile error.
   */
  public static class DestinationStatsSummaryBuilder {
    private final DestinationGuid destGuid;
    private long remoteArchiveSize;
    private double currentWriteRateInBytesPerSecond;
    private double currentReadRateInBytesPerSecond;

    private double avgWriteRateInBytesPerSecond;
    private double avgReadRateInBytesPerSecond;


    /**
     * The destination key is the only required value. If not set, the size defaults to 0 and all
     * four rates to 0.0.
     */
    public DestinationStatsSummaryBuilder(final DestinationGuid destinationGuid) {
      this.destGuid = destinationGuid;
    }


    public DestinationStatsSummaryBuilder remoteArchiveSize(final long remoteArchiveSize) {
      this.remoteArchiveSize = remoteArchiveSize;
      return this;
    }


    public DestinationStatsSummaryBuilder currentWriteRateInBytesPerSecond(final double currentWriteRateInBytesPerSecond) {
      this.currentWriteRateInBytesPerSecond = currentWriteRateInBytesPerSecond;
      return this;
    }


    public DestinationStatsSummaryBuilder currentReadRateInBytesPerSecond(final double currentReadRateInBytesPerSecond) {
      this.currentReadRateInBytesPerSecond = currentReadRateInBytesPerSecond;
      return this;
    }


    public DestinationStatsSummaryBuilder avgWriteRateInBytesPerSecond(final double avgWriteRateInBytesPerSecond) {
      this.avgWriteRateInBytesPerSecond = avgWriteRateInBytesPerSecond;
      return this;
    }


    public DestinationStatsSummaryBuilder avgReadRateInBytesPerSecond(final double avgReadRateInBytesPerSecond) {
      this.avgReadRateInBytesPerSecond = avgReadRateInBytesPerSecond;
      return this;
    }


    /**
     * Each call creates a new DestinationStatsSummary, and the values remain in the builder for
     * further calls.
     */
    public DestinationStatsSummary build() {
      return new DestinationStatsSummary(destGuid, remoteArchiveSize, currentWriteRateInBytesPerSecond,
                                         currentReadRateInBytesPerSecond, avgWriteRateInBytesPerSecond,
                                         avgReadRateInBytesPerSecond);
    }
  }

}
