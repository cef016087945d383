/*
 * Reports that tagging finished for a group of backup sessions. The constructor copies the ids
 * into a new HashSet, so duplicates collapse and later caller changes do not leak in; a null
 * argument throws NullPointerException.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileActivityExclusionsTaggingFinishedEvent implements IV3EngineEvent {

    private final Set<BackupSessionId> backupSessions;

    public FileActivityExclusionsTaggingFinishedEvent(Collection<BackupSessionId> backupSessions) {
        this.backupSessions = new HashSet<>(backupSessions);
    }

    public Collection<BackupSessionId> getBackupSessions() {
        // Returns a read-only view, so receivers cannot alter the set other listeners of the same
        // event see.
        return Collections.unmodifiableSet(this.backupSessions);
    }

    @Override
    public String toString() {
        return "FileActivityExclusionsPruningFinishedEvent [backupSessions=" + this.backupSessions + "]";
    }
}
