// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.transport.FileType;

import java.io.File;
import java.io.Serializable;

/** A file of an archive with its plain path. */
public class BackupFile implements IBackupFile, Serializable {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;

    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
    }

    @Override
    public FileId getFileId() {
        return fileId;
    }

    @Override
    public byte getFileType() {
        return fileType;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public boolean isDirectory() {
        return FileType.fromByte(fileType).isDirectory();
    }

    public Path getPath() {
        return new Path(sourcePath, isDirectory());
    }

    public File getSourceFile() {
        return new File(sourcePath);
    }

    @Override
    public String toString() {
        return "BackupFile[" + fileId + ", parent=" + parentFileId + ", type=" + fileType + ", path=" + sourcePath + "]";
    }
}
