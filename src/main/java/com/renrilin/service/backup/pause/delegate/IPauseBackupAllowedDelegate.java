package com.renrilin.service.backup.pause.delegate;

import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.keys.BackupSetId;

import java.util.Optional;
import java.util.Set;

/**
 * Delegate for querying whether pause of a backup set is allowed, based on its BackupSetType.
 */
public interface IPauseBackupAllowedDelegate {
    /**
     * True only when the set's type is one of the allowed types.
     */
    boolean isPauseBackupAllowed(BackupSetId backupSetId);

    Optional<BackupSetType> getBackupSetType(BackupSetId backupSetId);

    Set<BackupSetId> getAllowedBackupSetIds();

    /**
     * An empty result means no backup set may be paused.
     */
    Set<BackupSetType> getAllowedBackupSetTypes();
}
