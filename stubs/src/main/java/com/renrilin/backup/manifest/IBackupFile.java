// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/** A file of an archive. */
public interface IBackupFile {

    FileId getFileId();

    byte getFileType();

    String getSourcePath();

    boolean isDirectory();
}
