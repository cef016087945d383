/*
 * Persists engine-wide state as four single records: maintenance data, two excludes hashes, the
 * active scan together with its scan stats, and the LFV traversal data. Each public method
 * converts between domain objects and protobuf records through LocalStorageAdapter and reads or
 * writes the record through the virtual table. Every method is synchronized on the instance, so
 * calls from different threads run one at a time. The clear methods overwrite a record with an
 * empty or null-hash version instead of deleting it, and the readers account for that. An
 * IOException is logged and reported as false or as ENGINE_STATE_IO_ERROR.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;
import com.renrilin.engine.v3.localstorage.IEngineState;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.EngineStateActiveScanRecord;
import com.renrilin.protos.client.V3LocalStorage.EngineStateExcludesRecord;
import com.renrilin.protos.client.V3LocalStorage.EngineStateLFVTraversalRecord;
import com.renrilin.protos.client.V3LocalStorage.EngineStateMaintenanceRecord;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class LevelDbEngineState implements IEngineState {
	private static final Logger log = LoggerFactory.getLogger(LevelDbEngineState.class);
	private final V3EngineStateVirtualTable db;

	public LevelDbEngineState(V3EngineStateVirtualTable db) {
		this.db = db;
	}

	@Override
	public synchronized LocalStorageResult<IMaintenanceData> getMaintenanceData() {
		try {
			EngineStateMaintenanceRecord record = db.getMaintenanceRecord();
			if (record == null) {
				return LocalStorageResult.empty();
			}

			IMaintenanceData data = LocalStorageAdapter.toEngineMaintenanceData(record);
			return LocalStorageResult.of(data);
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean putMaintenanceData(IMaintenanceData maintenanceData) {
		try {
			// The whole maintenance record is replaced, so paths stored earlier are dropped unless
			// they are in the new set.
			EngineStateMaintenanceRecord record = LocalStorageAdapter.buildRecord(maintenanceData);
			db.putMaintenanceRecord(record);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	/**
	 * If no record exists, the supplier's value is stored first and then read back. The caller
	 * therefore receives data converted from what was actually persisted, and later calls find the
	 * stored record and no longer use the supplier.
	 */
	@Override
	public synchronized LocalStorageResult<IExcludesHashData> getExcludesHashData(
			Supplier<IExcludesHashData> initialValueIfAbsent) {
		try {
			EngineStateExcludesRecord record = db.getExcludesRecord();
			if (record == null) {
				// persist the initial value
				EngineStateExcludesRecord newRecord = LocalStorageAdapter.buildRecord(initialValueIfAbsent.get());

				db.putExcludesRecord(newRecord);

				record = db.getExcludesRecord();
				if (record == null) {
					// ExcludesHashData shouldn't be null
					log.warn("Unexpected null record after persisting initial value={}", initialValueIfAbsent.get());

					return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
				}
			}

			IExcludesHashData data = LocalStorageAdapter.toEngineExcludesHashData(record);
			return LocalStorageResult.of(data);
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean putExcludesHashData(IExcludesHashData excludesHashData) {
		try {
			EngineStateExcludesRecord record = LocalStorageAdapter.buildRecord(excludesHashData);
			db.putExcludesRecord(record);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized boolean clearExcludesHashData() {
		try {
			// Because this stores a record holding null hashes, a later getExcludesHashData finds
			// an existing record and does not apply its initial value.
			EngineStateExcludesRecord record = LocalStorageAdapter.buildRecord(new EmptyExcludesHashData());
			db.putExcludesRecord(record);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized LocalStorageResult<ActiveScanState> getActiveScan() {
		try {
			EngineStateActiveScanRecord record = db.getActiveScanRecord();
			// clearActiveScan writes an empty record rather than deleting it, so a non-null record
			// without a plan UID or a scan phase is treated as no active scan.
			if (record == null || !record.hasPlanUid() || !record.hasScanPhase()) {
				return LocalStorageResult.empty();
			}
			return LocalStorageResult.of(LocalStorageAdapter.toActiveScanState(record));
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(
					LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean putActiveScan(ActiveScanState activeScanState,
			PersistedScanStats persistedScanStats) {
		try {
			// The scan state and its stats go into one record, so each put replaces both together.
			EngineStateActiveScanRecord record = LocalStorageAdapter.toEngineStateActiveScanRecord(activeScanState,
					persistedScanStats);
			db.putActiveScanRecord(record);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized LocalStorageResult<PersistedScanStats> getPersistedScanStats() {
		try {
			EngineStateActiveScanRecord record = db.getActiveScanRecord();
			// Only a missing record counts as empty here. After clearActiveScan, the stats are
			// converted from the empty record's default sub-message.
			if (record == null) {
				return LocalStorageResult.empty();
			}

			return LocalStorageResult.of(LocalStorageAdapter.toPersistedScanStats(record.getPersistedScanStats()));
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(
					LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean clearActiveScan() {
		try {
			EngineStateActiveScanRecord emptyRecord = EngineStateActiveScanRecord.newBuilder().build();
			db.putActiveScanRecord(emptyRecord);
			return true;
		} catch (IOException e) {
			log.warn(e);

			return false;
		}
	}

	@Override
	public synchronized boolean putLFVTraversalData(EngineLFVTraversalData lfvTraversalData) {
		try {
			EngineStateLFVTraversalRecord record = LocalStorageAdapter.buildRecord(lfvTraversalData);
			db.putLFVTraversalRecord(record);
			return true;
		} catch (IOException e) {
			log.warn(e);

			return false;
		}
	}

	@Override
	public synchronized LocalStorageResult<EngineLFVTraversalData> getLFVTraversalData() {
		try {
			EngineStateLFVTraversalRecord record = db.getLFVTraversalRecord();
			if (record == null) {
				return LocalStorageResult.empty();
			}

			EngineLFVTraversalData data = LocalStorageAdapter.toLFVTraversalData(record);
			return LocalStorageResult.of(data);
		} catch (IOException e) {
			log.warn(e);

			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.ENGINE_STATE_IO_ERROR);
		}
	}

	/**
	 * Stores whatever set reference it is given; neither the constructor nor the setter makes a
	 * copy.
	 */
	public static class EngineMaintenanceData implements IMaintenanceData {
		private Set<String> pathsToRemove;

		public EngineMaintenanceData(Set<String> pathsToRemove) {
			this.pathsToRemove = pathsToRemove;
		}

		@Override
		public Set<String> getPathsToRemove() {
			return pathsToRemove;
		}

		@Override
		public void putPathsToRemove(Set<String> pathsToRemove) {
			this.pathsToRemove = pathsToRemove;
		}
	}

	/**
	 * Both hashes are kept non-null: the constructor and setters reject null. A SHA256Value from
	 * createNull stands for a missing hash, which is also what the no-argument constructor uses.
	 */
	public static class EngineExcludesHashData implements IExcludesHashData {
		private SHA256Value systemExcludesHash;
		private SHA256Value hostSystemExcludesHash;

		public EngineExcludesHashData(SHA256Value systemExcludesHash, SHA256Value hostSystemExcludesHash) {
			this.systemExcludesHash = Objects.requireNonNull(systemExcludesHash);
			this.hostSystemExcludesHash = Objects.requireNonNull(hostSystemExcludesHash);
		}

		public EngineExcludesHashData() {
			this.systemExcludesHash = SHA256Value.createNull();
			this.hostSystemExcludesHash = SHA256Value.createNull();
		}

		@Override
		public SHA256Value getSystemExcludesHash() {
			return systemExcludesHash;
		}

		@Override
		public void setSystemExcludesHash(SHA256Value systemExcludesHash) {
			this.systemExcludesHash = Objects.requireNonNull(systemExcludesHash);
		}

		@Override
		public void setHostSystemExcludesHash(SHA256Value hostSystemExcludesHash) {
			this.hostSystemExcludesHash = Objects.requireNonNull(hostSystemExcludesHash);
		}

		@Override
		public SHA256Value getHostSystemExcludesHash() {
			return hostSystemExcludesHash;
		}

		@Override
		public String toString() {
			return "EngineExcludesHashData [systemExcludesHash=" + systemExcludesHash + ", hostSystemExcludesHash="
					+ hostSystemExcludesHash + "]";
		}
	}

	/**
	 * Used by clearExcludesHashData to build the record that has both hashes set to the null
	 * value.
	 */
	private static class EmptyExcludesHashData extends EngineExcludesHashData {
		public EmptyExcludesHashData() {
			super(SHA256Value.createNull(), SHA256Value.createNull());
		}
	}

}
