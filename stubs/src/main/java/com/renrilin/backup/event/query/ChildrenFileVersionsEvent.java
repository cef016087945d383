// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

/** A batch of the children of a folder, as asked for. */
public class ChildrenFileVersionsEvent extends ABackupQueryEvent {

    private final SecureFileVersionSet fileVersionSet;
    private final boolean done;

    public ChildrenFileVersionsEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData,
            SecureFileVersionSet fileVersionSet, boolean done) {
        super(backupEntity, backupQueryData);
        this.fileVersionSet = fileVersionSet;
        this.done = done;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    public boolean isDone() {
        return done;
    }

    private FileId batchNextFileId;

    /** Where the next batch starts, null after the last one. */
    public FileId getBatchNextFileId() {
        return batchNextFileId;
    }

    public void setNextBatchFileId(FileId batchNextFileId) {
        this.batchNextFileId = batchNextFileId;
    }
}
