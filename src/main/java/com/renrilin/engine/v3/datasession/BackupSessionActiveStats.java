package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.util.BackupUsageStatValidator;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

public class BackupSessionActiveStats {

	private static final Logger log = LoggerFactory.getLogger(BackupSessionActiveStats.class);
	/**
	 * All invalid-stat messages below use the single key "INVALID_STAT", so they share one
	 * throttle interval taken from V3_STAT_THROTTLE.
	 */
	private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(log,
		V3PushEngine.Config.V3_STAT_THROTTLE.getMillis());
	private final DataSessionId dataSessionId;
	private final Stopwatch sessionStopwatch = new Stopwatch();
	private long sessionSourceBytesCompleted;
	private long sessionLastSourceBytesCompletedTimestamp;
	private long sessionActualBytesSent;
	private int sessionFilesCompleted;
	private double sendRateInBytesPerSec;
	/**
	 * Fed with every accepted source-byte adjustment and its timestamp; its average rate is what
	 * getSessionCompletedRateInBytesPerSec and toString report.
	 */
	private final Counter completedBytesCounter = new Counter(5000, 30);
	private FileProcessingStats analyzingFileTodoStats;
	private FileProcessingStats sendingFileTodoStats;

	@VisibleForTesting
	public BackupSessionActiveStats(DataSessionId dataSessionId) {
		// A null id fails here with a NullPointerException rather than later in toString.
		this.dataSessionId = Preconditions.checkNotNull(dataSessionId);
		// initialize this to make calculation of elapsed time easier
		this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
	}

	public synchronized void reset() {
		sessionStopwatch.reset();
		sessionSourceBytesCompleted = 0;
		sessionLastSourceBytesCompletedTimestamp = Time.getNowInMillis();
		sessionActualBytesSent = 0;
		sessionFilesCompleted = 0;
		analyzingFileTodoStats = null;
		sendingFileTodoStats = null;
		completedBytesCounter.reset();
	}

	public synchronized long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	/**
	 * Replaces the total outright; unlike the adjust method it leaves the rate counter and the
	 * last-completed timestamp untouched.
	 */
	public synchronized void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
		if (!BackupUsageStatValidator.isValidNumBytes(sessionSourceBytesCompleted)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: sessionSourceBytesCompleted {}",
				sessionSourceBytesCompleted);
			return;
		}
		this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
	}

	/**
	 * The validator sees the would-be total, not the adjustment: with 100 bytes done, an
	 * adjustment of -30 checks 70. A negative adjustment is therefore allowed as long as the sum
	 * passes, and on rejection the total, counter and timestamp all stay as they were.
	 */
	public synchronized void adjustSessionSourceBytesCompleted(long adjustment) {
		if (!BackupUsageStatValidator.isValidNumBytes(sessionSourceBytesCompleted + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: sessionSourceBytesCompleted {}",
				sessionSourceBytesCompleted + adjustment);
			return;
		}
		// The counter gets the signed adjustment, so rollbacks are recorded against the rate as
		// well.
		completedBytesCounter.add(adjustment, Time.getNowInMillis());
		this.sessionSourceBytesCompleted += adjustment;
		this.sessionLastSourceBytesCompletedTimestamp = Time.getNowInMillis();
	}

	public synchronized long getSessionLastSourceBytesCompletedTimestamp() {
		return sessionLastSourceBytesCompletedTimestamp;
	}

	public synchronized void setSessionLastSourceBytesCompletedTimestamp(
		long sessionLastSourceBytesCompletedTimestamp) {
		this.sessionLastSourceBytesCompletedTimestamp = sessionLastSourceBytesCompletedTimestamp;
	}

	public synchronized long getSessionActualBytesSent() {
		return sessionActualBytesSent;
	}

	/**
	 * No validation here, unlike the source-byte total.
	 */
	public synchronized void incrementSessionActualBytesSent(long increment) {
		this.sessionActualBytesSent += increment;
	}

	public synchronized int getSessionFilesCompleted() {
		return sessionFilesCompleted;
	}

	/**
	 * As with bytes, the resulting count is validated, and a rejected adjustment leaves the count
	 * unchanged.
	 */
	public synchronized void adjustSessionFilesCompleted(int adjustment) {
		if (!BackupUsageStatValidator.isValidNumFiles(sessionFilesCompleted + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: sessionFilesCompleted {}",
				sessionFilesCompleted + adjustment);
			return;
		}
		sessionFilesCompleted += adjustment;
	}

	public synchronized double getSessionCompletedRateInBytesPerSec() {
		return completedBytesCounter.getAverageRate();
	}

	public synchronized double getSendRateInBytesPerSec() {
		return sendRateInBytesPerSec;
	}

	/**
	 * Only negative rates are rejected; zero is accepted.
	 */
	public synchronized void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
		if (sendRateInBytesPerSec < 0) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: sendRateInBytesPerSec {}", sendRateInBytesPerSec);
			return;
		}
		this.sendRateInBytesPerSec = sendRateInBytesPerSec;
	}

	public synchronized FileProcessingStats getAnalyzingFileTodoStats() {
		return analyzingFileTodoStats;
	}

	public synchronized void setAnalyzingFileTodoStats(FileProcessingStats analyzingFileTodoStats) {
		this.analyzingFileTodoStats = analyzingFileTodoStats;
	}

	public synchronized FileProcessingStats getSendingFileTodoStats() {
		return sendingFileTodoStats;
	}

	public synchronized void setSendingFileTodoStats(FileProcessingStats sendingFileTodoStats) {
		this.sendingFileTodoStats = sendingFileTodoStats;
	}

	/**
	 * Callers receive the result of clone(), not the field itself.
	 */
	public synchronized Stopwatch getSessionStopwatch() {
		return sessionStopwatch.clone();
	}

	/**
	 * Each step validates on its own: if the source-byte adjustment is rejected, the transport
	 * bytes and rate are still applied. The nested calls re-enter the same monitor.
	 */
	public synchronized void updateSendStats(long sourceLength, long transportLength, double sendRateInBytesPerSec) {
		adjustSessionSourceBytesCompleted(sourceLength);
		incrementSessionActualBytesSent(transportLength);
		setSendRateInBytesPerSec(sendRateInBytesPerSec);
	}

	/**
	 * Subtracts bytes and files and replaces the rate, but leaves sessionActualBytesSent as it is;
	 * with 10 files and 10000 bytes done, rollbackSendStats(2, 4096, r) leaves 8 files and 5904
	 * bytes if the validator accepts both.
	 */
	public synchronized void rollbackSendStats(int filesCompleted, long numBytesCompleted,
		double sendRateInBytesPerSec) {
		adjustSessionSourceBytesCompleted(-numBytesCompleted);
		setSendRateInBytesPerSec(sendRateInBytesPerSec);
		adjustSessionFilesCompleted(-filesCompleted);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BackupSessionActiveStats [dataSessionId=");
		builder.append(dataSessionId);
		builder.append(", sessionStopwatch=");
		builder.append(sessionStopwatch);
		builder.append(", sessionSourceBytesCompleted=");
		builder.append(sessionSourceBytesCompleted);
		builder.append(", sessionLastSourceBytesCompletedTimestamp=");
		builder.append(sessionLastSourceBytesCompletedTimestamp);
		builder.append(", sessionActualBytesSent=");
		builder.append(sessionActualBytesSent);
		builder.append(", sessionFilesCompleted=");
		builder.append(sessionFilesCompleted);
		builder.append(", sessionCompletedRateInBytesPerSec=");
		builder.append(completedBytesCounter.getAverageRate());
		builder.append(", sendRateInBytesPerSec=");
		builder.append(sendRateInBytesPerSec);
		builder.append(", analyzingFileTodo=");
		builder.append(analyzingFileTodoStats);
		builder.append(", sendingFileTodo=");
		builder.append(sendingFileTodoStats);
		builder.append("]");
		return builder.toString();
	}

}
