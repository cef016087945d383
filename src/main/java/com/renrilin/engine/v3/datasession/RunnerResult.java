package com.renrilin.engine.v3.datasession;

import java.util.concurrent.atomic.AtomicLong;

/** Report out on the result of a BackupRunner, summarizing the outcome of the BackupRunner */
public class RunnerResult {
    /** How the backup stopped. For example, if we were paused then we'd be in PAUSED state */
    public enum StopReason {
        /** Finished all work that we could do */
        COMPLETED,
        /** The run failed and won't be able to continue */
        FAILED,
        /** Nothing for us to backup at this time */
        NO_WORK,
        /** We were paused during the backup */
        PAUSED,
        /** This backup stopped because it was blocked by the battery state */
        BATTERY_BLOCKED
    }

    /**
     * Copied from the builder at build time, so later builder changes do not affect a built
     * result.
     */
    StopReason stopReason;
    long numFilesAttempted;
    long numFilesCompleted;
    long numBytesCompleted;

    /**
     * Snapshots the atomic counters. Counts added after this point are not reflected.
     */
    RunnerResult(Builder builder) {
        stopReason = builder.stopReason;
        numFilesAttempted = builder.numFilesAttempted.get();
        numFilesCompleted = builder.numFilesCompleted.get();
        numBytesCompleted = builder.numBytesCompleted.get();
    }

    public boolean isCompleted() {
        // NO_WORK counts as completed, so a run with nothing to back up reports success.
        return StopReason.COMPLETED.equals(stopReason) || StopReason.NO_WORK.equals(stopReason);
    }

    public boolean isFailed() {
        return StopReason.FAILED.equals(stopReason);
    }

    public boolean isPaused() {
        return StopReason.PAUSED.equals(stopReason);
    }

    public boolean isBatteryBlocked() {
        return StopReason.BATTERY_BLOCKED.equals(stopReason);
    }

    public StopReason getStopReason() {
        return stopReason;
    }

    public long getNumFilesAttempted() {
        return numFilesAttempted;
    }

    public long getNumFilesCompleted() {
        return numFilesCompleted;
    }

    public long getNumBytesCompleted() {
        return numBytesCompleted;
    }

    /**
     * Derived value, for example 10 attempted and 7 completed gives 3 errors. It is only
     * meaningful if every completed file was also counted as attempted.
     */
    public long getNumFileErrors() {
        return numFilesAttempted - numFilesCompleted;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BackupResult [stopReason=");
        builder.append(stopReason);
        builder.append(", numFilesAttempted=");
        builder.append(numFilesAttempted);
        builder.append(", numFilesCompleted=");
        builder.append(numFilesCompleted);
        builder.append(", numBytesCompleted=");
        builder.append(numBytesCompleted);
        builder.append("]");
        return builder.toString();
    }

    public static class Builder {
        /**
         * A builder that is never given a stop reason produces a FAILED result.
         */
        private StopReason stopReason = StopReason.FAILED;

        /**
         * Atomic counters let several threads count into one builder. stopReason is a plain field.
         */
        private AtomicLong numFilesAttempted = new AtomicLong(0);
        private AtomicLong numFilesCompleted = new AtomicLong(0);
        private AtomicLong numBytesCompleted = new AtomicLong(0);

        public Builder stopReason(StopReason stopReason) {
            this.stopReason = stopReason;
            return this;
        }

        public Builder incrementNumFilesAttempted() {
            numFilesAttempted.incrementAndGet();
            return this;
        }

        public Builder incrementNumFilesCompleted() {
            numFilesCompleted.incrementAndGet();
            return this;
        }

        public Builder addBytesCompleted(long numBytes) {
            numBytesCompleted.addAndGet(numBytes);
            return this;
        }

        public RunnerResult build() {
            return new RunnerResult(this);
        }
    }
}
