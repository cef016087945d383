/*
 * Tracks scan progress and history: a scanning flag, start and success timestamps, running file
 * and byte counts, and the file count of the last successful scan. Every accessor is synchronized
 * on the instance, so each single read or write sees a consistent value across threads, though a
 * sequence of calls is not atomic as a whole. Setters and adjusters check the new value with
 * BackupUsageStatValidator and, when it is rejected, log it through a throttled logger and keep
 * the old value.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.backup.util.BackupUsageStatValidator;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class ScanStats {
	private static final Logger log = LoggerFactory.getLogger(ScanStats.class);
	/**
	 * All invalid-stat messages use the key INVALID_STAT, so they are throttled together under the
	 * interval taken from V3_STAT_THROTTLE.
	 */
	private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(log, V3PushEngine.Config.V3_STAT_THROTTLE.getMillis());

	private boolean scanning;
	private long lastScanStartedTs;
	private long lastScanSucceededTs;
	private int numFilesScanned;
	private long numBytesScanned;
	/**
	 * Empty means no count was recorded, which is distinct from a successful scan of zero files.
	 */
	private Optional<Integer> lastScanSucceededNumFilesScanned;
	
	public ScanStats() {
		this.lastScanStartedTs = 0;
		this.lastScanSucceededTs = 0;
		this.numFilesScanned = 0;
		this.numBytesScanned = 0;
		this.lastScanSucceededNumFilesScanned = Optional.empty();
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public synchronized long getLastScanStartedTs() {
		return lastScanStartedTs;
	}
	
	public synchronized long getLastScanSucceededTs() {
		return lastScanSucceededTs;
	}
	
	public synchronized Optional<Integer> getLastScanSucceededNumFilesScanned() {
		return lastScanSucceededNumFilesScanned; 
	}

	public synchronized void setLastScanStartedTs(long lastScanStartedTs) {
		this.lastScanStartedTs = lastScanStartedTs;
	}

	public synchronized void setLastScanSucceededTs(long lastScanSucceededTs) {
		this.lastScanSucceededTs = lastScanSucceededTs;
	}
	
	public synchronized void setlastScanSucceededNumFilesScanned(@Nullable Integer lastScanSucceededNumFilesScanned) {
		this.lastScanSucceededNumFilesScanned = Optional.ofNullable(lastScanSucceededNumFilesScanned);
	}
	
	public synchronized boolean lastScanSucceeded() {
		// A zero or negative timestamp means never recorded, so the result is false; otherwise
		// success must be later than start: started 1000 and succeeded 1500 gives true, but a new
		// start at 2000 gives false until a new success time is set.
		if(this.lastScanStartedTs <= 0 || this.lastScanSucceededTs <= 0) {
			return false;
		}
		
		return lastScanSucceededTs > lastScanStartedTs;
	}

	public synchronized int getNumFilesScanned() {
		return numFilesScanned;
	}

	public synchronized void setNumFilesScanned(int numFiles) {
		if(!BackupUsageStatValidator.isValidNumFiles(numFiles)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: selectedFiles {}", numFiles);
		} else {
			this.numFilesScanned = numFiles;
		}
	}
	
	public synchronized void adjustNumFilesScanned(int adjustment) {
		// The sum is checked before it is applied, so a rejected adjustment leaves the count
		// unchanged.
		if(!BackupUsageStatValidator.isValidNumFiles(numFilesScanned + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: selectedFiles {}", numFilesScanned + adjustment);
		} else {
			this.numFilesScanned += adjustment;
		}
	}

	public synchronized long getNumBytesScanned() {
		return numBytesScanned;
	}

	public synchronized void setNumBytesScanned(long numBytes) {
		if(!BackupUsageStatValidator.isValidNumBytes(numBytes)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: selectedBytes {}", numBytes);
		} else {
			this.numBytesScanned = numBytes;
		}
	}
	
	public synchronized void adjustNumBytesScanned(long adjustment) {
		if(!BackupUsageStatValidator.isValidNumBytes(numBytesScanned + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: selectedBytes {}", numBytesScanned + adjustment);
		} else {
			this.numBytesScanned += adjustment;
		}
	}
	
	public synchronized long getLastScanDuration() {
		// Returns -1 when a scan started at or after the last success, or when neither time is
		// set; started 1000 and succeeded 1500 gives 500.
		if(this.lastScanStartedTs >= this.lastScanSucceededTs) {
			return -1L;
		}
		return this.lastScanSucceededTs - this.lastScanStartedTs;
	}
	
	@Override
	public String toString() {
		return "ScanStats [scanning=" + scanning + ", lastScanStartedTs=" + lastScanStartedTs
				+ ", lastScanSucceededTs=" + lastScanSucceededTs + ", numFilesScanned=" + numFilesScanned
				+ ", numBytesScanned=" + numBytesScanned + ", lastScanSucceededNumFilesScanned="
				+ lastScanSucceededNumFilesScanned + "]";
	}
}
