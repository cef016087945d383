// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cps.message;

/**
 * The authority asks for the root paths this device can back up.
 */
public class CPSGetRootPathsRequestMessage extends CPSRequestMessage {

    private static final long serialVersionUID = 1L;

    private long backupSetId;

    public CPSGetRootPathsRequestMessage() {
    }

    public CPSGetRootPathsRequestMessage(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[backupSetId=" + backupSetId + "]";
    }
}
