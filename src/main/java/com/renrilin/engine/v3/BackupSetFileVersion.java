/*
 * FileVersion subclass that also records the BackupSetId of the backup set holding this version;
 * the id is stored as given once in the constructor and stays final.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.keys.BackupSetId;

/**
 * FileVersion which includes the backupset where this version exists.
 */
public class BackupSetFileVersion extends FileVersion {

    private final BackupSetId backupSetId;

    public BackupSetFileVersion(final BackupSetId backupSetId, final BackupFile backupFile, final Version version) {
        super(backupFile, version);

        this.backupSetId = backupSetId;
    }

}
