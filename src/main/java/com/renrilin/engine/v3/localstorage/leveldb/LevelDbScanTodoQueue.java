/*
 * Forwards scan to-do path operations to the scan to-do queue table. I/O errors are logged and
 * swallowed, so a failed peek returns empty, the same as an empty queue.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import static com.renrilin.engine.v3.localstorage.LocalStorageResult.empty;

import com.renrilin.engine.v3.localstorage.IScanTodoQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class LevelDbScanTodoQueue implements IScanTodoQueue {
	private static final Logger log = LoggerFactory.getLogger(LevelDbScanTodoQueue.class);
	private final ScanTodoQueueVirtualTable db;
	
	public LevelDbScanTodoQueue(ScanTodoQueueVirtualTable db) {
		this.db = db;
	}

	@Override
	public LocalStorageResult<String> scanPeekPathTodo() {
		try {
			return db.scanPeekPathTodo();
		} catch (IOException e) {
			log.warn(e);
			return empty();
		}
	}

	@Override
	public void scanAddPathTodo(String path) {
		try {
			db.scanAddPathTodo(path);
		} catch (IOException e) {
			log.warn(e);
		}
	}

	@Override
	public void scanRemovePathTodo(String path) {
		try {
			db.scanRemovePathTodo(path);
		} catch (IOException e) {
			log.warn(e);
		}
	}

	@Override
	public void scanClearPathTodo() {
		try {
			db.scanClearPathTodo();
		} catch (IOException e) {
			log.warn(e);
		}
	}
}
