/*
 * Stores one SecurePathSetRecord per plan in the secure path set table and converts between it and
 * SecurePathSetItem. put, remove and get act on the whole record directly. The selection-path
 * edits read the record, change the item in memory and write it back through put. They do this
 * while holding the table object's monitor, so two such edits on the same table, even through
 * different instances of this class, do not overwrite each other. Failures come back as false or
 * an error result.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import static com.renrilin.engine.v3.localstorage.LocalStorageResult.LocalStorageErrorCode.SECURE_PATH_SET_IO_ERROR;
import static com.renrilin.engine.v3.localstorage.LocalStorageResult.empty;
import static com.renrilin.engine.v3.localstorage.LocalStorageResult.error;
import static com.renrilin.engine.v3.localstorage.LocalStorageResult.of;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toSecurePathSetItem;
import static com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter.toSecurePathSetRecord;

import com.renrilin.engine.v3.localstorage.ISecurePathSet;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.SecurePathSetItem;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.SecurePathSetRecord;

import java.io.IOException;

public class LevelDbSecurePathSet implements ISecurePathSet {
	private static final Logger log = LoggerFactory.getLogger(LevelDbSecurePathSet.class);
	private final SecurePathSetVirtualTable db;

	public LevelDbSecurePathSet(SecurePathSetVirtualTable db) {
		this.db = db;
	}

	@Override
	public boolean put(SecurePathSetItem item) {
		try {
			SecurePathSetRecord record = toSecurePathSetRecord(item);
			db.putRecord(item.getPlanUid(), record);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public boolean remove(PlanUid planUid) {
		try {
			db.removeRecord(planUid);
			return true;
		} catch (IOException e) {
			log.warn(e);
			return false;
		}
	}

	@Override
	public LocalStorageResult<SecurePathSetItem> get(PlanUid planUid) {
		try {
			SecurePathSetRecord record = db.getRecord(planUid);
			if (record == null) {
				return empty();
			}
			SecurePathSetItem item = toSecurePathSetItem(planUid, record);
			return of(item);
		} catch (IOException e) {
			log.warn(e);
			return error(SECURE_PATH_SET_IO_ERROR);
		}
	}

	@Override
	public boolean removeSelectionPath(PlanUid planUid, String selectionPath) {
		// The lock covers the read and the write back. put, get and remove do not take it, so they
		// are not ordered against this edit.
		synchronized (db) {
			try {
				SecurePathSetRecord record = db.getRecord(planUid);
				// An unknown plan returns false and nothing is created. The record has to exist
				// through put first.
				if (record == null) {
					return false;
				}
				SecurePathSetItem item = toSecurePathSetItem(planUid, record);
				item.removeSelectionPath(selectionPath);
				// The result is put's result. An IOException during the write is caught and logged
				// inside put, not by the catch below.
				return put(item);
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		}
	}

	@Override
	public boolean removeSecurePathFromSelectionPath(PlanUid planUid, String selectionPath, String securePath) {
		synchronized (db) {
			try {
				SecurePathSetRecord record = db.getRecord(planUid);
				if (record == null) {
					return false;
				}
				SecurePathSetItem item = toSecurePathSetItem(planUid, record);
				item.removeSecurePathFromSelectionPath(selectionPath, securePath);
				return put(item);
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		}
	}

	@Override
	public boolean addSelectionPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected) {
		synchronized (db) {
			try {
				SecurePathSetRecord record = db.getRecord(planUid);
				if (record == null) {
					return false;
				}
				SecurePathSetItem item = toSecurePathSetItem(planUid, record);
				item.addSelectionPath(selectionPath, isDirectory, isSelected);
				return put(item);
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		}
	}

	@Override
	public boolean addSelectionPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected, String securePath) {
		synchronized (db) {
			try {
				SecurePathSetRecord record = db.getRecord(planUid);
				if (record == null) {
					return false;
				}
				SecurePathSetItem item = toSecurePathSetItem(planUid, record);
				item.addSelectionPath(selectionPath, isDirectory, isSelected, securePath);
				return put(item);
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		}
	}

	@Override
	public boolean addSecurePathToSelectionPath(PlanUid planUid, String selectionPath, String securePath) {
		synchronized (db) {
			try {
				SecurePathSetRecord record = db.getRecord(planUid);
				if (record == null) {
					return false;
				}
				SecurePathSetItem item = toSecurePathSetItem(planUid, record);
				item.addSecurePathToSelectionPath(selectionPath, securePath);
				return put(item);
			} catch (IOException e) {
				log.warn(e);
				return false;
			}
		}
	}
}
