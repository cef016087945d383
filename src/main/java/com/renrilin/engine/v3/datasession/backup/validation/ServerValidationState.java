/*
 * Groups the values of one server validation check. RecoveryHandler copies lastRecoveryStartTime
 * and lastArchiveDirtyTime from it, and resumes only when the dirty time is at most the start
 * time.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

class ServerValidationState {
	boolean shouldRecover;
	byte[] serverLastFileChainEntry;
	long archiveBytes;
	long lastRecoveryStartTime;
	long lastArchiveDirtyTime;

	ServerValidationState(boolean shouldRecover, byte[] serverLastFileChainEntry, long archiveBytes, long lastRecoveryStartTime,
		long lastArchiveDirtyTime) {
		this.shouldRecover = shouldRecover;
		this.serverLastFileChainEntry = serverLastFileChainEntry;
		this.archiveBytes = archiveBytes;
		this.lastRecoveryStartTime = lastRecoveryStartTime;
		this.lastArchiveDirtyTime = lastArchiveDirtyTime;
	}
}
