// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;

/**
 * Tells the authority that a restore started or completed.
 */
public class CPCRestoreStatusMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private boolean completed;
    private RestoreJob restoreJob;

    public CPCRestoreStatusMessage() {
    }

    public CPCRestoreStatusMessage(boolean completed, RestoreJob restoreJob) {
        this.completed = completed;
        this.restoreJob = restoreJob;
    }

    public boolean isCompleted() {
        return completed;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[completed=" + completed + ", restoreJob=" + restoreJob + "]";
    }
}
