/*
 * Carries the ids of backup sessions that were removed. The collection is stored and returned by
 * reference, so every receiver shares the caller's instance and sees any later changes made to it.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Collection;

public class BackupSessionsV3RemovedEvent implements IV3EngineEvent {

    private final Collection<BackupSessionId> removed;

    public BackupSessionsV3RemovedEvent(Collection<BackupSessionId> removedBackupSessions) {
        this.removed = removedBackupSessions;
    }

    public Collection<BackupSessionId> getRemovedBackupSessions() {
        return removed;
    }

    @Override
    public String toString() {
        return "BackupSessionsRemovedEvent [removed=" + removed + "]";
    }
}
