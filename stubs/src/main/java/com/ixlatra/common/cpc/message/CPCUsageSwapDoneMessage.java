// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Tells the authority that a source moved its backup from one target to another.
 */
public class CPCUsageSwapDoneMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private long sourceGuid;
    private long targetGuid;
    private long previousTargetGuid;

    public CPCUsageSwapDoneMessage() {
    }

    public CPCUsageSwapDoneMessage(long sourceGuid, long targetGuid, long previousTargetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.previousTargetGuid = previousTargetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public long getPreviousTargetGuid() {
        return previousTargetGuid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", previousTargetGuid=" + previousTargetGuid + "]";
    }
}
