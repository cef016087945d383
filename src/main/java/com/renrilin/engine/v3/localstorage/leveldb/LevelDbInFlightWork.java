/*
 * Records in-flight work per session and file id in InFlightWorkVirtualTable. Every call builds
 * its key with LocalStorageAdapter.toHandle and converts between InFlightWorkItem and the protobuf
 * record through the same adapter. IOExceptions are logged and reported as false or
 * IN_FLIGHT_WORK_IO_ERROR.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.IInFlightWork;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;

import java.io.IOException;

public class LevelDbInFlightWork implements IInFlightWork {

    private final static Logger log = LoggerFactory.getLogger(LevelDbInFlightWork.class);
    private final InFlightWorkVirtualTable db;

    public LevelDbInFlightWork(InFlightWorkVirtualTable db) {
        this.db = db;
    }

    /**
     * The key comes from the item's own file id, so the item and its key always name the same
     * file.
     */
    @Override
    public boolean add(BackupSessionId backupSessionId, InFlightWorkItem item) {

        try {
            InFlightWorkVirtualTable.InFlightWorkHandle handle = LocalStorageAdapter.toHandle(backupSessionId, item.getFileId());
            V3LocalStorage.InFlightWorkRecord record = LocalStorageAdapter.toInFlightWorkRecord(item);
            db.putRecord(handle, record);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean removeInFlightWorkItem(BackupSessionId backupSessionId, FileId fileId) {
        try {
            InFlightWorkVirtualTable.InFlightWorkHandle handle = LocalStorageAdapter.toHandle(backupSessionId, fileId);
            db.removeRecord(handle);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * No stored record yields an empty result, which callers can tell apart from
     * IN_FLIGHT_WORK_IO_ERROR.
     */
    @Override
    public LocalStorageResult<InFlightWorkItem> get(BackupSessionId backupSessionId, FileId fileId) {
        try {
            InFlightWorkVirtualTable.InFlightWorkHandle handle = LocalStorageAdapter.toHandle(backupSessionId, fileId);

            V3LocalStorage.InFlightWorkRecord record = db.getRecord(handle);
            if (record == null) {
                return LocalStorageResult.empty();
            }
            // The item's file id is the one the caller looked up, passed in alongside the record.
            InFlightWorkItem item = LocalStorageAdapter.toInFlightWorkItem(fileId, record);
            return LocalStorageResult.of(item);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.IN_FLIGHT_WORK_IO_ERROR);
        }
    }

    /**
     * Adds the checksum to the record already stored under this session and file, through the
     * table rather than by rewriting the whole item here.
     */
    @Override
    public boolean addSentBlockChecksum(BackupSessionId backupSessionId, FileId fileId, MD5Value checksum) {
        try {
            InFlightWorkVirtualTable.InFlightWorkHandle handle = LocalStorageAdapter.toHandle(backupSessionId, fileId);
            db.addSentBlockChecksumToRecord(handle, checksum);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Clears only this session's records in the table.
     */
    @Override
    public boolean reset(BackupSessionId backupSessionId) {
        try {
            db.clear(backupSessionId);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

}
