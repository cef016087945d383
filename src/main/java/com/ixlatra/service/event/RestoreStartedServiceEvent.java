package com.ixlatra.service.event;

import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore job of one of this device's backup clients has started.
 */
public class RestoreStartedServiceEvent implements IServiceEvent {

    private final RestoreJob restoreJob;

    public RestoreStartedServiceEvent(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
}
