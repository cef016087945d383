// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.RestorePath;

import java.io.Serializable;

/** A version of a file with its plain path. */
public class FileVersion implements IFileVersion, Serializable {

    private static final long serialVersionUID = 1L;

    private final BackupFile backupFile;
    private final Version version;

    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    @Override
    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public String getSourcePath() {
        return backupFile.getSourcePath();
    }

    public long getSourceLastModified() {
        return version.getSourceLastModified();
    }

    /** Where the version goes back to when restored to its own place. */
    public RestorePath getRestorePath() {
        return new RestorePath(backupFile.getSourcePath(), backupFile.isDirectory());
    }

    @Override
    public String toString() {
        return "FileVersion[" + backupFile + ", " + version + "]";
    }
}
