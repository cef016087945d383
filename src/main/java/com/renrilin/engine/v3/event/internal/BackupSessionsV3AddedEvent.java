/*
 * Carries the ids of backup sessions that were added. The collection is stored and returned by
 * reference, so receivers share the caller's instance and see any later changes made to it.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Collection;

public class BackupSessionsV3AddedEvent implements IV3EngineEvent {

    private final Collection<BackupSessionId> added;

    public BackupSessionsV3AddedEvent(Collection<BackupSessionId> addedBackupSessions) {
        this.added = addedBackupSessions;
    }

    public Collection<BackupSessionId> getAddedBackupSessions() {
        return added;
    }

    @Override
    public String toString() {
        return "BackupSessionsAddedEvent [added=" + added + "]";
    }
}
