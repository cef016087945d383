package com.renrilin.backup.event.backup;

import com.ixlatra.service.event.IServiceEvent;

/**
 * For transmitting {@link FileBackupDoneEvent} to subscribers on the service side.
 * 
 */
public class FileBackupDoneServiceEvent implements IServiceEvent {

    // dependencies

    private FileBackupDoneEvent event;

    // constructors

    public FileBackupDoneServiceEvent(FileBackupDoneEvent event) {
        // The reference is kept as given, so subscribers receive the same FileBackupDoneEvent
        // instance.
        this.event = event;
    }

    // accessors

    public FileBackupDoneEvent getEvent() {
        return this.event;
    }

}
