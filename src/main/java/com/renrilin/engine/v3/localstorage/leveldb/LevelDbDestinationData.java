/*
 * Keeps one record per destination GUID holding that destination's archive size and out-of-space
 * stats, read from and written to a virtual table. Reads report a missing record as an empty
 * result and an IOException as an error code. Writes copy the existing record, change one part and
 * write it back. Because of that, ensureExists must be called for a GUID before either put method.
 * An IOException is logged and turned into false or an error result rather than rethrown.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.localstorage.IDestinationData;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.DestinationDataRecord;

import java.io.IOException;

public class LevelDbDestinationData implements IDestinationData {
	private static final Logger log = LoggerFactory.getLogger(LevelDbDestinationData.class);
	private final DestinationDataVirtualTable db;

	public LevelDbDestinationData(DestinationDataVirtualTable db) {
		this.db = db;
	}

	@Override
	public LocalStorageResult<Long> getArchiveSize(DestinationGuid destGuid) {
		try {
			DestinationDataRecord record = db.getRecord(destGuid);
			if (record == null) {
				return LocalStorageResult.empty();
			}

			long archiveBytes = record.getArchiveSize();

			return LocalStorageResult.of(archiveBytes);
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.DESTINATION_DATA_IO_ERROR);
		}
	}

	@Override
	public boolean putArchiveSize(DestinationGuid destGuid, long archiveSizeInBytes) {
		try {
			DestinationDataRecord record = db.getRecord(destGuid);

			// The exception thrown here for a missing record is unchecked, so the IOException
			// handler below does not catch it and it reaches the caller instead of producing
			// false.
			throwIfMissing(destGuid, record);

			DestinationDataRecord updatedRecord = record.toBuilder().setArchiveSize(archiveSizeInBytes).build();

			db.putRecord(destGuid, updatedRecord);

			return true;
		} catch (IOException e) {
			log.warn(e);

			return false;
		}
	}

	@Override
	public LocalStorageResult<OutOfSpaceStats> getOutOfSpaceStats(DestinationGuid destGuid) {
		try {
			DestinationDataRecord record = db.getRecord(destGuid);
			if (record == null) {
				return LocalStorageResult.empty();
			}

			OutOfSpaceStats outOfSpaceStats = LocalStorageAdapter.toOutOfSpaceStats(record);

			return LocalStorageResult.of(outOfSpaceStats);
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.BACKUP_SESSION_DATA_IO_ERROR);
		}
	}

	@Override
	public boolean putOutOfSpaceStats(DestinationGuid destGuid, OutOfSpaceStats outOfSpaceStats) {
		try {
			DestinationDataRecord record = db.getRecord(destGuid);

			throwIfMissing(destGuid, record);

			// The adapter is given the existing record so the stats can be merged into it, which
			// keeps fields such as the archive size.
			DestinationDataRecord updatedRecord =
					LocalStorageAdapter.toDestinationDataRecord(outOfSpaceStats, record);

			db.putRecord(destGuid, updatedRecord);

			return true;
		} catch (IOException e) {
			log.warn(e);

			return false;
		}
	}

	@Override
	public boolean ensureExists(DestinationGuid destGuid) {
		try {
			DestinationDataRecord record = db.getRecord(destGuid);
			if (record == null) {
				// create the record
				record = DestinationDataRecord.newBuilder().build();
				db.putRecord(destGuid, record);
			}

			return true;
		} catch (IOException e) {
			log.warn(e);

			return false;
		}
	}

	@Override
	public void remove(DestinationGuid destGuid) {
		try {
			// A failed removal is only logged, so the caller cannot tell whether the record is
			// gone.
			db.removeRecord(destGuid);
		} catch (IOException e) {
			log.warn(e);
		}
	}

	private static void throwIfMissing(DestinationGuid destGuid, DestinationDataRecord record) {
		if (record == null) {
			throw new DebugRuntimeException("No DestinationData for destinationGuid {}", destGuid);
		}
	}

}
