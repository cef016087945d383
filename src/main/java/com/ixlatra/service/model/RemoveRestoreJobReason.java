/*
 * Reasons RestoreJobQueue.remove logs with each removed job.
 */
package com.ixlatra.service.model;

public enum RemoveRestoreJobReason {
    FRONTEND_API_REQUEST, MIGRATION_CANCELED, UNKNOWN_TARGET, REATTEMPT_OFFLINE_CANCEL
}
