/*
 * Implements IBackupSessionData over a BackupSessionDataVirtualTable that holds one
 * BackupSessionDataRecord per backup session. Every method holds the table object's monitor for
 * its whole read or read-modify-write, so updates made through this class are serialized per table
 * instance. Readers return an empty result for an absent record and a BACKUP_SESSION_DATA_IO_ERROR
 * result on IOException; writers return false on IOException. ensureExists must run first for a
 * session, because the setters, toggleQueueTableMapping and getQueueTableMapping throw an uncaught
 * DebugRuntimeException when the record is missing.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import static com.renrilin.engine.v3.localstorage.LocalStorageResult.LocalStorageErrorCode.BACKUP_SESSION_DATA_IO_ERROR;
import static com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping.queue0;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.IBackupSessionData;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord.ValidationState;
import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;
import com.google.protobuf.ByteString;

import java.io.IOException;

public class LevelDbBackupSessionData implements IBackupSessionData {

    private static final Logger log = LoggerFactory.getLogger(LevelDbBackupSessionData.class);
    /**
     * Serves as both the store and the lock; every method that touches it synchronizes on this
     * object.
     */
    private final BackupSessionDataVirtualTable db;

    public LevelDbBackupSessionData(BackupSessionDataVirtualTable db) {
        this.db = db;
    }

    @Override
    public LocalStorageResult<SessionStats> getBackupSessionStats(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    return LocalStorageResult.empty();
                }
                SessionStats stats = LocalStorageAdapter.toBackupSessionStats(backupSessionId, record);
                return LocalStorageResult.of(stats);
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public boolean putBackupSessionStats(SessionStats backupSessionStats) {
        final BackupSessionId backupSessionId = backupSessionStats.getBackupSessionId();

        // copy the session stats before taking the lock
        final SessionStats statsCopy = new SessionStats(backupSessionStats);

        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);

                BackupSessionDataRecord updatedRecord =
                    LocalStorageAdapter.toBackupSessionDataRecord(statsCopy, record);
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public LocalStorageResult<FileActivityQueueTableMapping> getQueueTableMapping(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);
                FileActivityQueueTableMapping mapping =
                    LocalStorageAdapter.toQueueTableMapping(record.getCurrentQueuePointer());
                return LocalStorageResult.of(mapping);
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public boolean toggleQueueTableMapping(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);
                BackupSessionDataRecord updatedRecord = LocalStorageAdapter.toggleCurrentQueuePointer(record);
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public boolean ensureExists(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    record = initializeNew();
                    db.putRecord(backupSessionId, record);
                }
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    /**
     * A new record points at queue0, sets the three timestamps it names to -1, gets a freshly
     * generated DataSyncUid and starts with the excluded-files check off.
     */
    private BackupSessionDataRecord initializeNew() {
        FileActivityQueuePointer fileActivityQueuePointer = queue0.getFileActivityQueuePointer();
        return BackupSessionDataRecord.newBuilder()
            .setCurrentQueuePointer(fileActivityQueuePointer)
            .setLastBackupTs(-1L)
            .setLastCompletedBackupTs(-1L)
            .setResumeTs(-1L)
            .setLastCompletedBackupTs(-1L)
            .setDataSyncUid(DataSyncUid.generateNew().asPrimitive())
            .setShouldCheckForExcludedFiles(false)
            .build();
    }

    @Override
    public boolean putValidationState(BackupSessionId backupSessionId, ValidationState state) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);
                BackupSessionDataRecord updatedRecord = record.toBuilder().setValidationState(state).build();
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public boolean putRecoverySentBlockPageToken(BackupSessionId backupSessionId, long sentBlockPageToken) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);
                BackupSessionDataRecord updatedRecord =
                    record.toBuilder().setRecoverySentBlockPageToken(sentBlockPageToken).build();
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public boolean putRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId, ByteString latestFileIdPageToken) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);
                BackupSessionDataRecord updatedRecord =
                    record.toBuilder().setRecoveryLatestFileVersionPageToken(latestFileIdPageToken).build();
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public LocalStorageResult<ValidationState> getValidationState(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    return LocalStorageResult.empty();
                }
                // A record that never had a validation state stored reads as RECONCILE, because
                // hasValidationState is false for it.
                ValidationState state =
                    record.hasValidationState() ? record.getValidationState() : ValidationState.RECONCILE;
                return LocalStorageResult.of(state);
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public LocalStorageResult<Long> getRecoverySentBlockPageToken(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    return LocalStorageResult.empty();
                }

                // An unset token reads as the protobuf default of 0, so a present record always
                // yields a value here rather than an empty result.
                return LocalStorageResult.of(record.getRecoverySentBlockPageToken());
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public LocalStorageResult<ByteString> getRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    return LocalStorageResult.empty();
                }

                // If this field was never set, the result holds the empty ByteString rather than
                // being an empty result.
                return LocalStorageResult.of(record.getRecoveryLatestFileVersionPageToken());
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public void remove(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                db.removeRecord(backupSessionId);
            } catch (IOException e) {
                log.warn(e);
            }
        }
    }

    /**
     * DebugRuntimeException is thrown without a throws clause, so it is unchecked. It passes the
     * IOException catch blocks and leaves the synchronized block, which releases the lock.
     */
    private static void throwIfMissing(BackupSessionId backupSessionId, BackupSessionDataRecord record) {
        if (record == null) {
            throw new DebugRuntimeException("No BackupSessionData for backupSession {}", backupSessionId);
        }
    }

    @Override
    public LocalStorageResult<DataSyncUid> getDataSyncUid(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    return LocalStorageResult.empty();
                }
                long dataSyncUidPrimitive = record.getDataSyncUid();
                // The record keeps only the primitive written by asPrimitive, and this wraps it
                // back into a DataSyncUid.
                return LocalStorageResult.of(DataSyncUid.of(dataSyncUidPrimitive));
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public boolean putDataSyncUid(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);

                BackupSessionDataRecord updatedRecord =
                    record.toBuilder().setDataSyncUid(dataSyncUid.asPrimitive()).build();
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }

    @Override
    public LocalStorageResult<Boolean> getShouldCheckForExcludedFiles(BackupSessionId backupSessionId) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                if (record == null) {
                    log.debug("No record for backupSessionId={}", backupSessionId);
                    return LocalStorageResult.empty();
                }
                boolean shouldCheckForExcludedFiles = record.getShouldCheckForExcludedFiles();
                return LocalStorageResult.of(shouldCheckForExcludedFiles);
            } catch (IOException e) {
                log.warn(e);
                return LocalStorageResult.error(BACKUP_SESSION_DATA_IO_ERROR);
            }
        }
    }

    @Override
    public boolean putShouldCheckForExcludedFiles(BackupSessionId backupSessionId, boolean shouldCheckForExcludedFiles) {
        synchronized (db) {
            try {
                BackupSessionDataRecord record = db.getRecord(backupSessionId);
                throwIfMissing(backupSessionId, record);

                BackupSessionDataRecord updatedRecord =
                    record.toBuilder().setShouldCheckForExcludedFiles(shouldCheckForExcludedFiles).build();
                db.putRecord(backupSessionId, updatedRecord);
                return true;
            } catch (IOException e) {
                log.warn(e);
                return false;
            }
        }
    }
}
