package com.renrilin.backup;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.restore.BackupQueryData;

import java.io.IOException;

/** Another computer backing up to this one; this computer holds its archive. */
public interface IBackupServer extends IBackupEntity {

    ITargetArchiveProperties getServerProperties() throws IOException;

    IEncryptedArchiveKey getSecureDataKey();

    void updateManifestPath(String manifestPath) throws IOException;

    void setAllottedCapacity(long allotted, boolean allottedForAllRelated);

    void performPeriodicCheck();

    SecureFileVersionSet getChildrenFileVersions(BackupQueryData bqd, FileVersionSetBatch batch) throws IOException;

    VersionSet getAllVersions(BackupQueryData bqd) throws IOException;

    FileContents getFileContents(BackupQueryData bqd, FileContentsThread thread) throws IOException;

    void cancelSearchFileVersions();
}
