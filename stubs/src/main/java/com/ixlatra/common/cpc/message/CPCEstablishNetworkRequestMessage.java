// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to link a source computer to a destination computer.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private long srcGuid;
    private long dstGuid;
    private boolean using;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid, long dstGuid, boolean using) {
        this.srcGuid = srcGuid;
        this.dstGuid = dstGuid;
        this.using = using;
    }

    public long getSrcGuid() {
        return srcGuid;
    }

    public long getDstGuid() {
        return dstGuid;
    }

    public boolean isUsing() {
        return using;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[srcGuid=" + srcGuid + ", dstGuid=" + dstGuid + ", using=" + using + "]";
    }
}
