// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;

/** Builds a {@link BackupQueryData}. */
public class BackupQueryDataBuilder {

    private final BackupQueryData data;

    BackupQueryDataBuilder(long sourceId, long targetId, FileId fileId) {
        this.data = new BackupQueryData(sourceId, targetId, fileId, null);
    }

    public BackupQueryDataBuilder timestamp(long timestamp) {
        data.timestamp = timestamp;
        return this;
    }

    public BackupQueryDataBuilder includeDeletes(boolean includeDeleted) {
        data.includeDeleted = includeDeleted;
        return this;
    }

    public BackupQueryDataBuilder batch(FileId batchLastFileId, int batchSize) {
        data.batchLastFileId = batchLastFileId;
        data.batchSize = batchSize;
        return this;
    }

    public BackupQueryDataBuilder backupSetId(long backupSetId) {
        data.backupSetId = backupSetId;
        return this;
    }

    public BackupQueryData build() {
        return data;
    }
}
