/*
 * Per-backup-session store keyed by BackupSessionId, in which reads come back wrapped in
 * LocalStorageResult, writes report success as a boolean and remove returns nothing. It keeps
 * session stats, the queue table mapping, validation state, recovery page tokens, the DataSyncUid
 * and an excluded-files check flag.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.protobuf.ByteString;

public interface IBackupSessionData {
    LocalStorageResult<SessionStats> getBackupSessionStats(BackupSessionId backupSessionId);

    /**
     * Unlike the other puts it takes no BackupSessionId, so the SessionStats argument is the only
     * input.
     */
    boolean putBackupSessionStats(SessionStats sessionStats);

    LocalStorageResult<FileActivityQueueTableMapping> getQueueTableMapping(BackupSessionId backupSessionId);

    boolean toggleQueueTableMapping(BackupSessionId backupSessionId);

    boolean ensureExists(BackupSessionId backupSessionId);

    boolean putValidationState(BackupSessionId backupSessionId, V3LocalStorage.BackupSessionDataRecord.ValidationState validationState);

    /**
     * The two recovery tokens differ in type: the sent-block token is a long and the
     * latest-file-id token a protobuf ByteString, and each has a matching getter below.
     */
    boolean putRecoverySentBlockPageToken(BackupSessionId backupSessionId, long pageToken);

    boolean putRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId, ByteString pageToken);

    LocalStorageResult<V3LocalStorage.BackupSessionDataRecord.ValidationState> getValidationState(BackupSessionId backupSessionId);

    LocalStorageResult<Long> getRecoverySentBlockPageToken(BackupSessionId backupSessionId);

    LocalStorageResult<ByteString> getRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId);

    LocalStorageResult<DataSyncUid> getDataSyncUid(BackupSessionId backupSessionId);

    boolean putDataSyncUid(BackupSessionId backupSessionId, DataSyncUid dataSyncUid);

    LocalStorageResult<Boolean> getShouldCheckForExcludedFiles(BackupSessionId backupSessionId);

    boolean putShouldCheckForExcludedFiles(BackupSessionId backupSessionId, boolean shouldCheck);

    void remove(BackupSessionId backupSessionId);
}
