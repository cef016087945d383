// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/** An event of the backup, delivered by the backup manager to its handlers and listeners. */
public interface IBackupEvent extends IEvent {
}
