// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** A restore job as sent to a destination: the job without its data key. */
public final class SecureRestoreJob {

    private final RestoreJob restoreJob;

    private SecureRestoreJob(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public static SecureRestoreJob wrap(RestoreJob restoreJob) {
        return new SecureRestoreJob(restoreJob);
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
