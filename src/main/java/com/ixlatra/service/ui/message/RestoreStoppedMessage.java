/*
 * Event signalling that a restore has stopped, carrying its final stats and the job.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

public class RestoreStoppedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 8277753855420576398L;

    private RestoreStats restoreStats;
    private RestoreJob job;

    public RestoreStoppedMessage() {
    }

    /**
     * The source and target come from the arguments, but the target flag comes from restoreStats,
     * which therefore must not be null.
     */
    public RestoreStoppedMessage(long sourceId, long targetId, RestoreStats restoreStats, RestoreJob job) {
        super(sourceId, targetId, restoreStats.isBackupTarget());
        this.restoreStats = restoreStats;
        this.job = job;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public RestoreJob getRestoreJob() {
        return job;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestoreStoppedMessage msg = (RestoreStoppedMessage) o;
        // Both objects are shared by reference with msg.
        job = msg.job;
        restoreStats = msg.restoreStats;
    }

}
