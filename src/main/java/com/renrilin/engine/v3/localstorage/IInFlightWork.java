/*
 * In-flight work items per backup session, fetched and removed by FileId, with sent block MD5
 * checksums added against a FileId and reset taking only the session.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.io.path.FileId;

public interface IInFlightWork {

    boolean add(BackupSessionId backupSessionId, InFlightWorkItem inFlightWorkItem);

    LocalStorageResult<InFlightWorkItem> get(BackupSessionId backupSessionId, FileId fileId);

    boolean removeInFlightWorkItem(BackupSessionId backupSessionId, FileId fileId);

    boolean addSentBlockChecksum(BackupSessionId backupSessionId, FileId fileId, MD5Value checksum);

    boolean reset(BackupSessionId backupSessionId);
}
