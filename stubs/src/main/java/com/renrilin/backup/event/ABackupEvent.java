// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.event.Event;

/** A backup event and what it is about. */
public abstract class ABackupEvent extends Event implements IBackupEvent {

    protected ABackupEvent(Object source) {
        super(source);
    }
}
