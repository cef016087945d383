package com.ixlatra.service.event;

import com.renrilin.backup.event.scan.ScanStoppedEvent;

/**
 * Internal service event wrapping the ScanStoppedEvent of a preservation scan.
 */
public class PreservationScanStoppedServiceEvent implements IServiceEvent {

    /**
     * Held exactly as passed in; there is no null check.
     */
    private final ScanStoppedEvent event;

    public PreservationScanStoppedServiceEvent(ScanStoppedEvent event) {
        this.event = event;
    }

    public ScanStoppedEvent getEvent() {
        return event;
    }

}
