/*
 * Stores FileActivityRecord protobufs keyed by file path for one backup session, inside a shared
 * key-value store. Each instance owns a 17-byte key prefix built from a table-state byte, the
 * destination GUID and the plan UID, and every key is that prefix followed by the encoded path
 * bytes. Put, get and remove all build the key the same way. The inner iterator uses the prefix
 * and the first and last bound keys to stay within this instance's entries, and dump writes those
 * entries as CSV.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BackupSessionFileActivityVirtualTable extends VirtualDBTable {

	private static final Logger log = LoggerFactory.getLogger(BackupSessionFileActivityVirtualTable.class, "DB:: ");
	private final byte[] keyPrefix;
	private final byte[] firstKey;
	private final byte[] lastKey;
	/**
	 * Longest path length that the last bound key is padded for.
	 */
	private static final int MAX_PATH_LEN = 1024;

	// table state prefix + destinationGuid + planUid
	private static final int FIXED_PREFIX_LEN = 17;

	protected BackupSessionFileActivityVirtualTable(IKeyValueStore db, byte tableStatePrefix,
			BackupSessionId backupSessionId) {
		super(db);

		this.keyPrefix = createKeyPrefix(tableStatePrefix, backupSessionId);
		this.firstKey = createBoundaryKey(keyPrefix, (byte) 0x00, keyPrefix.length);
		// firstKey is exactly the prefix, because the fill is fully overwritten when the length
		// equals the prefix length. lastKey is the prefix followed by 1024 bytes of 0xff, 1041
		// bytes in all.
		this.lastKey = createBoundaryKey(keyPrefix, (byte) 0xff, FIXED_PREFIX_LEN + MAX_PATH_LEN);
		// Registers this class name against this instance's own prefix in the store's legend.
		db.logVirtualTableLegend(this.getClass().getName(), keyPrefix);
	}

	public void putRecord(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
		byte[] keyBytes = toKeyBytes(keyPrefix, path);
		byte[] recordBytes = record.toByteArray();
		log.trace("putRecord: key={} value={}", path, record);
		getDB().put(keyBytes, recordBytes);
	}

	public V3LocalStorage.FileActivityRecord getRecord(String path) throws IOException {
		byte[] keyBytes = toKeyBytes(keyPrefix, path);
		V3LocalStorage.FileActivityRecord record = fromRecordBytes(getDB().get(keyBytes));
		log.trace("getRecord: key={} value={}", path, record);
		return record;
	}

	public void removeRecord(String path) throws IOException {
		byte[] keyBytes = toKeyBytes(keyPrefix, path);
		log.trace("removeRecord: key={}", path);
		getDB().delete(keyBytes);
	}

	public boolean contains(String path) throws IOException {
		// Does a full read and parse, but only reports whether a record exists.
		return (getRecord(path) != null);
	}

	/**
	 * fixedPrefix must be exactly FIXED_PREFIX_LEN bytes: a longer one overflows the buffer, and a
	 * shorter one leaves zero bytes at the end of the key. For example, a path that encodes to 10
	 * bytes gives a 27-byte key.
	 */
	static byte[] toKeyBytes(byte[] fixedPrefix, String path) {
		byte[] pathBytes = LevelDbUtils.fromString(path);
		ByteBuffer buf = ByteBuffer.allocate(FIXED_PREFIX_LEN + pathBytes.length);
		buf.put(fixedPrefix);
		buf.put(pathBytes);
		return buf.array();
	}

	static V3LocalStorage.FileActivityRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
		if (recordBytes == null) {
			return null;
		}
		return V3LocalStorage.FileActivityRecord.parseFrom(recordBytes);
	}

	@Override
	protected BackupSessionFileActivityIterator iterator() {
		return new BackupSessionFileActivityIterator(getDB().iterator());
	}

	protected byte[] firstKey() {
		return firstKey;
	}

	protected byte[] lastKey() {
		return lastKey;
	}

	@Override
	public void dump(OutputStream out) throws IOException {
		try (BackupSessionFileActivityIterator it = iterator()) {
			DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, V3LocalStorage.FileActivityRecord>() {

				public String getHeader() {
					return DBDumpUtil.CSV_JOINER.join("path", "fileType", "lastMod", "length", "isDeletedEvent");
				}

				@Override
				public String getRow(String path, V3LocalStorage.FileActivityRecord record) {
					return DBDumpUtil.CSV_JOINER.join(path, record.getFileType(), record.getLastMod(),
							record.getLength(), record.getIsDeletedEvent());
				}
			}, out);
		}
	}

	/**
	 * Non-static, so the range methods read this table instance's own prefix and bounds.
	 */
	public class BackupSessionFileActivityIterator
			extends RangeBoundedEntryIterator<String, V3LocalStorage.FileActivityRecord> {

		private BackupSessionFileActivityIterator(IDBIterator idbIterator) {
			super(idbIterator);
		}

		@Override
		protected String toKey(byte[] bytes) {
			return fromKeyBytes(bytes);
		}

		@Override
		protected V3LocalStorage.FileActivityRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
			// Parses the bytes directly, with no null check, unlike fromRecordBytes.
			return V3LocalStorage.FileActivityRecord.parseFrom(bytes);
		}

		protected byte[] getFirstKeyInRange() {
			return BackupSessionFileActivityVirtualTable.this.firstKey;
		}

		protected byte[] getLastKeyInRange() {
			return BackupSessionFileActivityVirtualTable.this.lastKey;
		}

		/**
		 * Compares only the first 17 bytes with this instance's prefix, which excludes other
		 * sessions and other table-state bytes. Arrays.copyOfRange pads a key shorter than 17
		 * bytes with zeros before the comparison.
		 */
		protected boolean isInRange(byte[] key) {

			final byte[] prefix = Arrays.copyOfRange(key, 0, FIXED_PREFIX_LEN);

			return Arrays.equals(keyPrefix, prefix);
		}
	}

	/**
	 * Same big-endian layout as the session data table's key, but with the caller's table-state
	 * byte first.
	 */
	private static byte[] createKeyPrefix(byte tableStatePrefix, BackupSessionId backupSessionId) {
		ByteBuffer buffer = ByteBuffer.allocate(FIXED_PREFIX_LEN);
		buffer.put(tableStatePrefix);
		buffer.putLong(backupSessionId.getDestinationGuid().asPrimitive());
		buffer.putLong(backupSessionId.getPlanUid().asPrimitive());
		return buffer.array();
	}

	private static byte[] createBoundaryKey(byte[] fixedPrefix, byte fillValue, int length) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, fillValue);
		System.arraycopy(fixedPrefix, 0, bytes, 0, fixedPrefix.length);
		return bytes;
	}

	static String fromKeyBytes(byte[] key) {
		// Everything after the 17-byte prefix is the path, decoded with the LevelDbUtils encoding
		// that toKeyBytes uses.
		final byte[] pathBytes = Arrays.copyOfRange(key, FIXED_PREFIX_LEN, key.length);
		return LevelDbUtils.toString(pathBytes);
	}

	/**
	 * Returns the array the table itself uses, not a copy.
	 */
	public byte[] getKeyPrefix() {
		return keyPrefix;
	}

}
