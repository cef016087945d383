/*
 * Holds one plan's pending scan: the future that will deliver its ScanResult, and the
 * epoch-millisecond times when it was scheduled and when it is to run. Equality and hashing look
 * only at the plan id. Two entries for the same plan with different futures or times therefore
 * compare equal, and a hash set of them keeps at most one scan per plan.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.keys.PlanUid;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Represents a scan that is scheduled to run for a given plan at a specific time.
 */
public class ScheduledScan {
    private final PlanUid planUid;
    private final ListenableFuture<ScanResult> scanFuture;
    private final long scheduledAtMillis;
    private final long runAtMillis;

    /**
     * Only planUid and scanFuture are checked; a null for either throws NullPointerException. The
     * two times are stored unchecked, so a runAt earlier than scheduledAt is accepted.
     */
    public ScheduledScan(PlanUid planUid, ListenableFuture<ScanResult> scanFuture, long scheduledAtMillis, long runAtMillis) {
        this.planUid = Preconditions.checkNotNull(planUid);
        this.scanFuture = Preconditions.checkNotNull(scanFuture);
        this.scheduledAtMillis = scheduledAtMillis;
        this.runAtMillis = runAtMillis;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public ListenableFuture<ScanResult> getScanFuture() {
        return scanFuture;
    }

    public long getScheduledAtMillis() {
        return scheduledAtMillis;
    }

    public long getRunAtMillis() {
        return runAtMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a ScheduledScan, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScheduledScan that = (ScheduledScan)o;
        //planUid is the only instance variable required to define uniqueness
        return planUid.equals(that.planUid);
    }

    @Override
    public int hashCode() {
        // Hashes planUid alone to stay consistent with equals.
        return Objects.hash(planUid);
    }

    @Override
    public String toString() {
        // Renders both times in the JVM's default zone with millisecond precision.
        var formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return "ScheduledScan[" +
               "planUid=" + planUid +
               ", runAt=" + formatter.format(Instant.ofEpochMilli(runAtMillis).atZone(ZoneId.systemDefault())) +
               ", scheduledAt=" + formatter.format(Instant.ofEpochMilli(scheduledAtMillis).atZone(ZoneId.systemDefault())) + "]";
    }
}
