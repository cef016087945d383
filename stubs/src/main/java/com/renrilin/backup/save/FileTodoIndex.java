// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;

import java.io.Serializable;

/** A file queued for backup: the file, whether it is new, and its length and last-modified time. */
public final class FileTodoIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BackupFile backupFile;
    private final boolean newFile;
    private final long sourceLength;
    private final long sourceLastModified;

    private FileTodoIndex(BackupFile backupFile, boolean newFile, long sourceLength, long sourceLastModified) {
        this.backupFile = backupFile;
        this.newFile = newFile;
        this.sourceLength = sourceLength;
        this.sourceLastModified = sourceLastModified;
    }

    public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long sourceLength, long sourceLastModified) {
        return new FileTodoIndex(backupFile, newFile, sourceLength, sourceLastModified);
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    @Override
    public String toString() {
        return "FileTodoIndex[" + backupFile + ", new=" + newFile + ", length=" + sourceLength + ", lastMod="
                + sourceLastModified + "]";
    }
}
