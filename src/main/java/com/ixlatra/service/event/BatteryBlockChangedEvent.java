/*
 * A backup event that is also a service event and carries one blocked flag, fixed at construction,
 * together with the source object passed to ABackupEvent.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.event.ABackupEvent;

public class BatteryBlockChangedEvent extends ABackupEvent implements IServiceEvent {

    private static final long serialVersionUID = -7879156416593269877L;

    private final boolean blocked;

    public BatteryBlockChangedEvent(final Object source, final boolean blocked) {
        super(source);
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

}
