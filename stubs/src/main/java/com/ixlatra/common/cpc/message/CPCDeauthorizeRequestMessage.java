// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to deauthorize this device, optionally moving it to a new guid.
 */
public class CPCDeauthorizeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private Long newGuid;
    private boolean deactivate;

    public CPCDeauthorizeRequestMessage() {
    }

    public CPCDeauthorizeRequestMessage(Long newGuid, boolean deactivate) {
        this.newGuid = newGuid;
        this.deactivate = deactivate;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    public boolean isDeactivate() {
        return deactivate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[newGuid=" + newGuid + ", deactivate=" + deactivate + "]";
    }
}
