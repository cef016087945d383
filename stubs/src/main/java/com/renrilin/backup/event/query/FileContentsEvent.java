// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/** The size of a selection, as asked for. */
public class FileContentsEvent extends ABackupQueryEvent {

    private final FileContents fileContents;

    public FileContentsEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData, FileContents fileContents) {
        super(backupEntity, backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return fileContents;
    }
}
