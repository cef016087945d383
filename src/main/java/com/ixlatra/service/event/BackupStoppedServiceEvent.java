/*
 * Carries a BackupStoppedEvent as a service event; getEvent returns the same instance that was
 * passed to the constructor.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.event.backup.BackupStoppedEvent;

/**
 * Internal service event wrapping a BackupStoppedEvent.
 */
public class BackupStoppedServiceEvent implements IServiceEvent {

    private final BackupStoppedEvent event;

    public BackupStoppedServiceEvent(BackupStoppedEvent event) {
        this.event = event;
    }

    public BackupStoppedEvent getEvent() {
        return event;
    }

}
