// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import java.io.Serializable;

/** Why a destination ran out of space, and how much was allotted. */
public class OutOfSpaceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The reasons a destination stops taking data. */
    public enum OutOfSpaceReason {
        QUOTA_REACHED
    }

    private final OutOfSpaceReason reason;
    private long allotted;

    public OutOfSpaceStats(OutOfSpaceReason reason) {
        this.reason = reason;
    }

    public OutOfSpaceReason getReason() {
        return reason;
    }

    public long getAllotted() {
        return allotted;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    /** A quota set by the authority. */
    public boolean isAuthorityDrivenQuota() {
        return reason == OutOfSpaceReason.QUOTA_REACHED;
    }

    @Override
    public String toString() {
        return "OutOfSpaceStats[reason=" + reason + ", allotted=" + allotted + "]";
    }
}
