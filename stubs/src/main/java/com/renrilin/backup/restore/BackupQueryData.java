// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;

import java.util.Objects;
import java.util.Optional;

/**
 * A query about the archive of a source at a target: a file (or folder) as of a time, maybe with
 * deleted files, maybe in one backup set, in batches; and the error it ended with, if any.
 */
public class BackupQueryData {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    private long sourceId;
    private long targetId;
    private FileId fileId;
    long timestamp = Long.MAX_VALUE;
    boolean includeDeleted;
    Long backupSetId;
    FileId batchLastFileId;
    int batchSize = DEFAULT_BATCH_SIZE;
    private BackupQueryErrorCode errorCode;

    private BackupQueryData() {
    }

    public BackupQueryData(long sourceId, long targetId, FileId fileId, FileId batchLastFileId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.batchLastFileId = batchLastFileId;
    }

    public static BackupQueryDataBuilder builder(long sourceId, long targetId, FileId fileId) {
        return new BackupQueryDataBuilder(sourceId, targetId, fileId);
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    public FileId getFileId() {
        return fileId;
    }

    /** The time the archive is looked at as of; the latest versions by default. */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public Optional<BackupSetId> getBackupSetId() {
        return backupSetId == null ? Optional.empty() : Optional.of(BackupSetId.of(backupSetId));
    }

    /** The last file the asker already has, null for the first batch. */
    public FileId getBatchLastFileId() {
        return batchLastFileId;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public BackupQueryErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(BackupQueryErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasError() {
        return errorCode != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BackupQueryData)) {
            return false;
        }
        final BackupQueryData other = (BackupQueryData) o;
        return sourceId == other.sourceId && targetId == other.targetId && timestamp == other.timestamp
                && includeDeleted == other.includeDeleted && Objects.equals(fileId, other.fileId)
                && Objects.equals(backupSetId, other.backupSetId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, targetId, fileId, timestamp, includeDeleted, backupSetId);
    }

    @Override
    public String toString() {
        return "BackupQueryData[source=" + sourceId + ", target=" + targetId + ", file=" + fileId + ", timestamp=" + timestamp
                + ", includeDeleted=" + includeDeleted + ", backupSetId=" + backupSetId + ", batch=" + batchLastFileId + "/"
                + batchSize + ", error=" + errorCode + "]";
    }
}
