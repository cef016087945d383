/*
 * Stores one protobuf BackupSessionDataRecord per backup session in a shared key-value store,
 * under 17-byte keys made of the prefix byte 12, the destination GUID and the plan UID. getRecord,
 * putRecord and removeRecord turn a BackupSessionId into that key and convert the record to or
 * from its protobuf bytes. BSDIterator walks the same key space and decodes each key back into a
 * BackupSessionId, and dump feeds that iterator to DBDumpUtil to write one CSV row per session.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BackupSessionDataVirtualTable extends VirtualDBTable {

	private static final Logger log = LoggerFactory.getLogger(BackupSessionDataVirtualTable.class, "DB:: ");
	// Key is table prefix + destinationGuid + planUid
	private static final int KEY_LEN = 17;
	/**
	 * Range bounds handed to the base table and to the iterator, both built by
	 * createFilledWithPrefix with prefix 12: the low bound uses a single 0x00 fill byte and the
	 * high bound uses 0xff fill up to KEY_LEN.
	 */
	private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0x00, 1);
	private static final byte[] LAST_KEY = createBoundaryKey((byte) 0xff, KEY_LEN);

	protected BackupSessionDataVirtualTable(IKeyValueStore db) {
		super(db);
		// Registers this class name against prefix byte 12 in the store's legend of virtual
		// tables.
		db.logVirtualTableLegend(this.getClass().getName(), (byte) 12);
	}

	private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
		return createFilledWithPrefix((byte) 12, fillLength, fillValue);
	}

	public V3LocalStorage.BackupSessionDataRecord getRecord(BackupSessionId backupSessionId) throws IOException {
		byte[] keyBytes = toKeyBytes(backupSessionId);
		// A null answer from the store passes through fromRecordBytes as a null record, so callers
		// get null for a session with no stored data.
		V3LocalStorage.BackupSessionDataRecord record = fromRecordBytes(getDB().get(keyBytes));
		log.trace("getRecord: key={} value={}", backupSessionId, record);
		return record;
	}

	public void putRecord(BackupSessionId backupSessionId, V3LocalStorage.BackupSessionDataRecord record)
			throws IOException {
		byte[] keyBytes = toKeyBytes(backupSessionId);
		byte[] recordBytes = toRecordBytes(record);
		log.trace("putRecord: key={} value={}", backupSessionId, record);
		getDB().put(keyBytes, recordBytes);
	}

	public void removeRecord(BackupSessionId backupSessionId) throws IOException {
		byte[] keyBytes = toKeyBytes(backupSessionId);
		log.trace("removeRecord: key={}", backupSessionId);
		getDB().delete(keyBytes);
	}

	/**
	 * Layout is prefix 12, then the destination GUID, then the plan UID, each long written
	 * big-endian by ByteBuffer. For example, destination 5 and plan 7 give 0x0C, then seven zero
	 * bytes and 0x05, then seven zero bytes and 0x07. A null id fails at once with
	 * NullPointerException.
	 */
	private static byte[] toKeyBytes(BackupSessionId backupSessionId) {
		Preconditions.checkNotNull(backupSessionId);
		ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
		buf.put((byte) 12);
		buf.putLong(backupSessionId.getDestinationGuid().asPrimitive());
		buf.putLong(backupSessionId.getPlanUid().asPrimitive());
		return buf.array();
	}

	/**
	 * Reverses toKeyBytes, reading the destination before the plan in the order they were written;
	 * BackupSessionId's constructor takes the plan UID first. A key with the wrong length or
	 * prefix is rejected with IllegalArgumentException.
	 */
	private static BackupSessionId fromKeyBytes(byte[] key) {
		Preconditions.checkNotNull(key);
		Preconditions.checkArgument(key.length == KEY_LEN);
		Preconditions.checkArgument(key[0] == 12);
		final ByteBuffer buf = ByteBuffer.wrap(key);
		buf.get(); // discarding the prefix data, already checked
		DestinationGuid destinationGuid = DestinationGuid.of(buf.getLong());
		PlanUid planUid = PlanUid.of(buf.getLong());
		return new BackupSessionId(planUid, destinationGuid);
	}

	private static byte[] toRecordBytes(V3LocalStorage.BackupSessionDataRecord record) {
		Preconditions.checkNotNull(record);
		return record.toByteArray();
	}

	private static V3LocalStorage.BackupSessionDataRecord fromRecordBytes(byte[] recordBytes)
			throws InvalidProtocolBufferException {
		// A missing value maps to null rather than to a parse error.
		if (recordBytes == null) {
			return null;
		}
		return V3LocalStorage.BackupSessionDataRecord.parseFrom(recordBytes);

	}

	@Override
	protected BSDIterator iterator() {
		// Wraps a fresh iterator over the whole store; BSDIterator does the filtering down to this
		// table's keys.
		return new BSDIterator(getDB().iterator());
	}

	protected byte[] firstKey() {
		return FIRST_KEY;
	}

	protected byte[] lastKey() {
		return LAST_KEY;
	}

	@Override
	public void dump(OutputStream out) throws IOException {
		// try-with-resources closes the iterator even if writing fails.
		try (BSDIterator it = iterator()) {
			DBDumpUtil.dump(it,
					new DBDumpUtil.EntryDumpFunction<BackupSessionId, V3LocalStorage.BackupSessionDataRecord>() {

				public String getHeader() {
					return DBDumpUtil.CSV_JOINER.join("planUid", "destinationGuid", "currentQueuePointer",
							"lastBackupTimestamp", "fileActivityLoadedTimestamp", "filesQueuedToCurrent",
							"bytesQueuedToCurrent", "filesScheduledForFuture", "bytesScheduledForFuture",
							"validationState", "lastCompletedBackupTimestamp", "resumeTimestamp", "dataSyncUid",
							"recoverySentBlockPageToken", "recoveryLatestFileVersionPageToken", "destinationHasSpace",
							"shouldCheckForExcludedFiles");
				}

				@Override
				public String getRow(BackupSessionId backupSessionId, V3LocalStorage.BackupSessionDataRecord record) {
					// Values appear in the same order as the header columns. The
					// latest-file-version page token is converted to UTF-8 text, and the other
					// fields go to the joiner as they are.
					return DBDumpUtil.CSV_JOINER.join(backupSessionId.getPlanUid(),
							backupSessionId.getDestinationGuid(),
							record.getCurrentQueuePointer(), record.getLastBackupTs(),
							record.getFileActivityLoadedTs(), record.getFilesQueuedToCurrent(),
							record.getBytesQueuedToCurrent(), record.getFilesScheduledForFuture(),
							record.getBytesScheduledForFuture(), record.getValidationState(),
							record.getLastCompletedBackupTs(), record.getResumeTs(), record.getDataSyncUid(),
							record.getRecoverySentBlockPageToken(), record.getRecoveryLatestFileVersionPageToken()
									.toStringUtf8(), record.getDestinationHasSpace(),
							record.getShouldCheckForExcludedFiles());
				}
			}, out);
		}
	}

	/**
	 * Iterator over this table's slice of the store, decoding each in-range key into a
	 * BackupSessionId and each value into a record.
	 */
	static class BSDIterator extends RangeBoundedEntryIterator<BackupSessionId, V3LocalStorage.BackupSessionDataRecord> {

		BSDIterator(IDBIterator idbIterator) {
			super(idbIterator);
		}

		@Override
		protected BackupSessionId toKey(byte[] bytes) {
			return fromKeyBytes(bytes);
		}

		@Override
		protected V3LocalStorage.BackupSessionDataRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
			return fromRecordBytes(bytes);
		}

		protected byte[] getFirstKeyInRange() {
			return FIRST_KEY;
		}

		protected byte[] getLastKeyInRange() {
			return LAST_KEY;
		}

		/**
		 * Both checks are needed. A key that starts with 12 but has another length is treated as
		 * outside this table, and a shorter one would fail the length check in fromKeyBytes.
		 */
		protected boolean isInRange(byte[] key) {
			if (key.length != KEY_LEN) {
				return false;
			}

			final byte firstTwoDigits = (byte) 12;

			if (key[0] != firstTwoDigits) {
				return false;
			}

			return true;
		}
	}
}
