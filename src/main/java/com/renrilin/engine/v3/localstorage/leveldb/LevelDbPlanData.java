/*
 * Stores per-plan data as one PlanDataRecord per PlanUid in the plan data table. Each update reads
 * the record, rebuilds it with one field replaced and writes the whole record back. Every method
 * is synchronized on this instance, so these read-modify-write steps do not interleave with each
 * other here. The put and clear methods return false for a plan without a record, and ensureExists
 * creates that record. I/O failures are logged and returned as false or an error result, never
 * thrown.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import static com.renrilin.engine.v3.localstorage.LocalStorageResult.empty;
import static com.renrilin.engine.v3.localstorage.LocalStorageResult.error;
import static com.renrilin.engine.v3.localstorage.LocalStorageResult.of;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toPlanDataRecord;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toProtoHashValue;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toSHA256Value;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toScanStats;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toScanStatsRecord;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.localstorage.IPlanData;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.LocalStorageResult.LocalStorageErrorCode;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.HashValue;
import com.renrilin.protos.client.V3LocalStorage.PlanDataRecord;
import com.renrilin.protos.client.V3LocalStorage.ScanStatsRecord;

import java.io.IOException;
import java.util.function.Supplier;

public class LevelDbPlanData implements IPlanData {
	private static final Logger log = LoggerFactory.getLogger(LevelDbPlanData.class);
	private final PlanDataVirtualTable db;
	/**
	 * The null SHA-256 value that clearUserExcludesHash stores in place of a real hash.
	 */
	private static final SHA256Value DEFAULT_HASH = SHA256Value.createNull();

	public LevelDbPlanData(PlanDataVirtualTable db) {
		this.db = db;
	}

	@Override
	public synchronized LocalStorageResult<ScanStats> getScanStats(PlanUid planUid) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				return empty();
			}
			ScanStats stats = toScanStats(record.getScanStats());
			return of(stats);
		} catch (IOException e) {
			log.warn(e);
			return error(LocalStorageErrorCode.PLAN_DATA_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean putScanStats(PlanUid planUid, ScanStats stats) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				log.warn("Unable to save scan stats for unknown plan {}", planUid);
				return false;
			}
			ScanStatsRecord scanStats = toScanStatsRecord(stats);
			PlanDataRecord updatedRecord = PlanDataRecord.newBuilder(record)
					.setScanStats(scanStats)
					.build();
			db.putRecord(planUid, updatedRecord);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized LocalStorageResult<SHA256Value> getUserExcludesHash(PlanUid planUid, Supplier<SHA256Value> initialValueIfAbsent) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				log.debug("Unable to get user excludes hash for unknown plan {}", planUid);
				return empty();
			} else if (!record.hasUserExcludesHash()) {
				log.debug("User excludes hash was absent for planUid={}, initializing to value={}", planUid, initialValueIfAbsent.get());
				// This nested synchronized call re-enters the same monitor. The record is then
				// read again so the returned hash is the one actually stored. A failed put returns
				// false and is not checked; the re-read record would then still lack the hash.
				putUserExcludesHash(planUid, initialValueIfAbsent.get());
				record = db.getRecord(planUid);
				if (record == null) {
					log.warn("Record for planUid={} unexpectedly null after persisting it", planUid);
					return error(LocalStorageResult.LocalStorageErrorCode.PLAN_DATA_IO_ERROR);
				}
			}
			SHA256Value hash = toSHA256Value(record.getUserExcludesHash());
			return of(hash);
		} catch (IOException e) {
			log.warn(e);
			return error(LocalStorageErrorCode.PLAN_DATA_IO_ERROR);
		}
	}

	@Override
	public synchronized boolean putUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				log.warn("Unable to save user excludes hash for unknown plan {}", planUid);
				return false;
			}
			HashValue hash = toProtoHashValue(userExcludesHash);
			PlanDataRecord updatedRecord = PlanDataRecord.newBuilder(record)
					.setUserExcludesHash(hash)
					.build();
			db.putRecord(planUid, updatedRecord);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	/**
	 * Writes the null hash rather than removing the field. hasUserExcludesHash then stays true, so
	 * a later getUserExcludesHash returns the null value instead of calling its supplier.
	 */
	@Override
	public synchronized boolean clearUserExcludesHash(PlanUid planUid) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				log.warn("Unable to clear user excludes hash for unknown plan {}", planUid);
				return false;
			}
			HashValue hash = toProtoHashValue(DEFAULT_HASH);
			PlanDataRecord updatedRecord = PlanDataRecord.newBuilder(record)
					.setUserExcludesHash(hash)
					.build();
			db.putRecord(planUid, updatedRecord);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized boolean ensureExists(PlanUid planUid) {
		try {
			PlanDataRecord record = db.getRecord(planUid);
			if (record == null) {
				record = toPlanDataRecord(new ScanStats());
				db.putRecord(planUid, record);
			}
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public synchronized void remove(PlanUid planUid) {
		try {
			db.removeRecord(planUid);
		} catch (IOException e) {
			log.warn(e);
		}
	}
}
