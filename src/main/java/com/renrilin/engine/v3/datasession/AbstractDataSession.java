package com.renrilin.engine.v3.datasession;

import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

/**
 * The base class for data processing sessions. A data processing session is responsible for taking some action with
 * data (such as backup, restore, purge or migrate data) and knows the {@link SessionStats} for the data session and
 * schedules when the session should start. Additionally, a session may hold onto other information regarding state
 * required to do its work, such as references to the data set(s) it is processing, cursor object(s) used to read
 * data, etc.
 *
 */
public abstract class AbstractDataSession<T extends DataSessionId> {

	public enum State {
		ACTIVE,
		SCHEDULED,
		IDLE
	}

	/**
	 * Each flag's boolean decides whether removing it from an IDLE session triggers
	 * scheduleNextProcessingInterval; IN_RECOVERY and NETWORK_BLACKLISTED do not.
	 */
	public enum Status {
		DESTINATION_NOT_READY(true),
		STOPPING(true),
		DESTINATION_OUT_OF_SPACE(true),
		IN_RECOVERY(false),
		BATTERY_BLOCKED(true),
		NETWORK_BLACKLISTED(false),
		NOT_LICENSED(true);

		private final boolean shouldScheduleOnRemoval;

		Status(boolean shouldScheduleOnRemoval) {
			this.shouldScheduleOnRemoval = shouldScheduleOnRemoval;
		}
	}

	/**
	 * The state and status fields are volatile, but AbstractDataSession changes them only while
	 * holding its own monitor. taskStatus is guarded by this SessionState instance's lock instead.
	 */
	protected static class SessionState {
		protected volatile State currentState;
		protected volatile EnumSet<Status> currentStatus;
		protected volatile boolean backupRequested = false;
		@GuardedBy("SessionState")
		protected Optional<AsyncTaskStatus> taskStatus = Optional.empty();

		public SessionState(Optional<State> state, Optional<EnumSet<Status>> status) {
			currentState = state.orElse(State.IDLE);
			// Without a given status, start with only DESTINATION_NOT_READY set
			currentStatus = status.orElseGet(
				() -> EnumSet.of(Status.DESTINATION_NOT_READY));
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("SessionState [currentState=");
			sb.append(currentState);
			sb.append(", currentStatus=[");
			sb.append(currentStatus);
			sb.append("]]");
			return sb.toString();
		}

	}

	static final long MAX_DELAY = Long.MAX_VALUE;
	final Object[] runnerFinishedMonitor = new Object[0];
	final ScheduledExecutorService exec;
	final SessionStats stats;
	final SessionState state;
	final T id;
	final Runnable processingRunnable;
	final Logger log;
	ScheduledFuture<?> scheduledJob;

	AbstractDataSession(Class<?> clazz, T dataSessionId, ILocalStorageService localStorageService, Optional<State> state,
		Optional<EnumSet<Status>> status, Optional<ScheduledExecutorService> exec, Optional<SessionStats> stats) {
		this.state = new SessionState(state, status);

		// Unless an executor is given, each session runs on its own single-threaded scheduled executor
		this.exec = exec.orElseGet(
			() -> Executors.newSingleThreadScheduledExecutor(new DataSessionThreadFactory(clazz.getSimpleName(),
				dataSessionId)));

		this.log = LoggerFactory.getLogger(clazz, "V3E::" + dataSessionId + " ");
		// log must be assigned before this line, because restorePersistedStats logs through it.
		this.stats = stats.orElseGet(() -> restorePersistedStats(dataSessionId, localStorageService));

		// id is still unset while stats are restored, so restorePersistedStats works from its
		// parameter rather than the field.
		this.id = dataSessionId;
		this.processingRunnable = getSessionRunnable();
	}

	/**
	 * Stats are always keyed by a BackupSessionId built from the plan and destination, whatever
	 * the subclass id type is. A storage error or an absent record both yield fresh SessionStats,
	 * so the session can still start.
	 */
	SessionStats restorePersistedStats(T dataSessionId, ILocalStorageService localStorageService) {
		BackupSessionId backupSessionId = new BackupSessionId(dataSessionId.getPlanUid(),
			dataSessionId.getDestinationGuid());

		LocalStorageResult<SessionStats> backupSessionStatsResult = localStorageService
			.backupSessionDataGetBackupSessionStats(backupSessionId);

		if (backupSessionStatsResult.isError()) {
			log.error("Unable to load SessionStats: {}", backupSessionStatsResult.getErrorCode());
			return new SessionStats(backupSessionId);
		}

		if (backupSessionStatsResult.isPresent()) {
			return backupSessionStatsResult.get();
		}

		log.debug("No persisted SessionStats to load");
		return new SessionStats(backupSessionId);
	}

	/**
	 * Setting the current state again is refused and logged with a stack trace, and returns false.
	 * Otherwise the stats' active flag follows the state, true only for ACTIVE.
	 */
	@VisibleForTesting
	protected synchronized boolean setState(State state) {
		// Should not be possible, but make sure we don't change the state if it's not necessary.
		State priorState = this.state.currentState;
		if (state == priorState) {
			log.warn("{} state is already set. sessionState={}", state, this.state,
				new IllegalStateException("Cannot transition from a state to itself"));
			return false;
		}

		stats.setIsActive(state == State.ACTIVE);
		this.state.currentState = state;
		log.info("{} state set. priorState={} sessionState={}", state, priorState, this.state);

		return true;
	}

	public synchronized boolean isActive() {
		return state.currentState == State.ACTIVE;
	}

	public synchronized boolean isScheduled() {
		return state.currentState == State.SCHEDULED;
	}

	public synchronized boolean isIdle() {
		return state.currentState == State.IDLE;
	}

	/**
	 * @return the {@link DataSessionId} for this session.
	 */
	public abstract DataSessionId getId();

	/**
	 * @return the {@link SessionStats} for this session.
	 */
	public abstract SessionStats getSessionStats();

	/**
	 * A null status throws NullPointerException. Adding a status that is already set is logged and
	 * returns false without changing anything.
	 */
	public boolean addStatus(Status status) {
		Objects.requireNonNull(status, "Cannot add null status.");
		synchronized (this) {
			if (state.currentStatus.contains(status)) {
				log.warn("{} status already exists. sessionState={}", status, state,
					new IllegalStateException("Cannot add a status that already exists"));
				return false;
			}
			boolean result = state.currentStatus.add(status);
			log.info("{} status added. sessionState={}", status, state);
			return result;
		}
	}

	/**
	 * A null status throws NullPointerException. Removing a status that is absent returns false.
	 */
	public boolean removeStatus(Status status) {
		Objects.requireNonNull(status, "Cannot remove null status.");
		boolean result;
		synchronized (this) {
			if (!state.currentStatus.contains(status)) {
				log.warn("{} status does not exist. sessionState={}", status, state,
					new IllegalStateException("Cannot remove a status that does not exist"));
				return false;
			}
			result = state.currentStatus.remove(status);
			log.info("{} status removed. sessionState={}", status, state);
		}

		// This runs after the monitor is released, so the state may change between the removal and
		// the isIdle check.
		if (result && status.shouldScheduleOnRemoval && isIdle()) {
			scheduleNextProcessingInterval();
		}
		return result;
	}

	public synchronized boolean isBatteryBlocked() {
		return state.currentStatus.contains(Status.BATTERY_BLOCKED);
	}

	public synchronized boolean isDestinationReady() {
		return !state.currentStatus.contains(Status.DESTINATION_NOT_READY);
	}

	public synchronized boolean isDestinationOutOfSpace() {
		return state.currentStatus.contains(Status.DESTINATION_OUT_OF_SPACE);
	}

	public synchronized boolean isStopping() {
		return state.currentStatus.contains(Status.STOPPING);
	}

	public synchronized boolean isInRecovery() {
		return state.currentStatus.contains(Status.IN_RECOVERY);
	}

	public synchronized boolean isNetworkBlacklisted() {
		return state.currentStatus.contains(Status.NETWORK_BLACKLISTED);
	}

	public synchronized ImmutableSet<Status> getCurrentStatus() {
		// The copy is a snapshot that callers cannot use to change the session's flags.
		return ImmutableSet.copyOf(state.currentStatus);
	}

	/**
	 * Start the session immediately or mark the session to start as soon as it becomes available
	 */
	public synchronized void startNow(Optional<AsyncTaskStatus> taskStatus) {
		state.backupRequested = true;
		synchronized (state) {
			state.taskStatus = taskStatus;
		}
		scheduleAt(Time.getNowInMillis());
	}

	public synchronized void startNow() {
		startNow(Optional.empty());
	}

	/**
	 * @return boolean <code>true</code> if the session is paused
	 */
	public synchronized boolean isPaused() {
		// The session is paused while the resume time is in the future. For example, a resume time
		// 60000 ms from now means paused for one more minute.
		return stats.getResumeTimestamp() > Time.getNowInMillis();
	}

	boolean shouldSchedule() {
		return isReady();
	}

	/**
	 * Schedule this session to start when the provided executionTimestamp is met, provided the session is ready to be
	 * scheduled (as decided by the subclass through {@link #isReady()}).
	 *
	 * @param executionTimestamp long
	 */
	synchronized void scheduleAt(long executionTimestamp) {
		// don't even bother if we're not ready to schedule things
		if (!shouldSchedule()) {
			ensureIdle();
			return;
		}
		if (isActive()) {
			log.debug("Already ACTIVE, ignoring start request");
			return;
		}
		schedule(executionTimestamp);
	}

	/**
	 * This method is not synchronized itself; the caller in this class, scheduleAt, holds the
	 * monitor.
	 */
	void schedule(long executionTimestamp) {
		// Double check for subclass deviance
		if (!shouldSchedule()) {
			setState(State.IDLE);
			return;
		}

		// Cancel already scheduled jobs
		boolean didCancel = cancelScheduledJob();
		// If the previous job of a SCHEDULED session cannot be cancelled, nothing new is queued,
		// which avoids two pending jobs.
		if (isScheduled() && !didCancel) {
			log.warn("Unable to schedule file processing runnable. {}", this);
		} else {
			if (!isScheduled()) {
				setState(State.SCHEDULED);
			}
			stats.setNextBackupTimestamp(executionTimestamp);
			// The delay is negative when the timestamp is already past, and the executor then runs
			// the job at once. For example, a timestamp 1000 ms ago gives -1000.
			long delay = Math.min(MAX_DELAY, executionTimestamp - Time.getNowInMillis());
			log.debug("Scheduling file processing runnable. nextExecution={}, ({}), {}", new Date(executionTimestamp),
				Time.getElapsedTimeString(delay), this);
			// After tearDown the executor rejects new jobs, so scheduling is skipped; the state
			// stays SCHEDULED.
			if (!exec.isShutdown()) {
				scheduledJob = exec.schedule(processingRunnable, delay, TimeUnit.MILLISECONDS);
			} else {
				log.info("DataSession's executor is shutdown. {}", this);
			}
		}
	}

	/**
	 * Cancel the scheduled job. Implies that the scheduled job is idempotent and can easily be reconstructed.
	 *
	 * @return true if there is no job, or it was cancelled or is already done
	 */
	private boolean cancelScheduledJob() {
		// The field is read once so that the null check, cancel and isDone all act on the same
		// future.
		ScheduledFuture<?> job = scheduledJob;
		return job == null || job.cancel(false) || job.isDone();
	}

	/**
	 * Tear down the {@link AbstractDataSession}: stop it, cancel any scheduled job and shut down its executor.
	 */
	public void tearDown() {
		stop();
		log.info("Tearing down DataSession");
		ScheduledFuture<?> job = scheduledJob;
		if (job != null) {
			// Cancel the scheduledFuture job at this point...
			job.cancel(true /* mayInterruptCurrent */);
		}
		ensureIdle();
		// do not allow any new object to be scheduled even if they're somehow updated in the future
		exec.shutdownNow();
		try {
			boolean success = exec.awaitTermination(10, TimeUnit.SECONDS);
			if (!success) {
				log.warn("DataSession waiting for executor to shutdown took too long. {}", this);
			}
		} catch (InterruptedException e) {
			log.warn("DataSession failed when waiting for executor to shutdown. {}", this, e);
		}
	}

	/**
	 * This relies on stopRunner clearing ACTIVE before it returns; if it does not, the failure is
	 * only logged.
	 */
	private void stop() {
		addStatus(Status.STOPPING);
		if (isActive()) {
			stopRunner();
			if (isActive()) {
				log.error("Unable to cancel active session.");
			}
		}
	}

	private synchronized void ensureIdle() {
		if (!isIdle()) {
			setState(State.IDLE);
		}
	}

	abstract Runnable getSessionRunnable();

	/**
	 * Attempts to stop the session currently being processed.
	 */
	abstract void stopRunner();

	/**
	 * Schedules the next Processing.
	 */
	abstract void scheduleNextProcessingInterval();

	/**
	 * True if the session should be scheduled.
	 *
	 * @return true if the session should be scheduled
	 */
	abstract boolean isReady();

	/**
	 * Threads are named "<className>-<n>-<sessionId>", with n counting from 0. They are daemons,
	 * so they do not keep the JVM alive.
	 */
	protected static class DataSessionThreadFactory implements ThreadFactory {
		private final String className;
		private final AtomicLong threadId = new AtomicLong(0L);
		private final DataSessionId dataSessionId;

		public DataSessionThreadFactory(String className, DataSessionId dataSessionId) {
			this.className = className;
			this.dataSessionId = dataSessionId;
		}

		@Override
		public Thread newThread(@NotNull Runnable r) {
			StringBuilder sb = new StringBuilder();
			sb.append(className);
			sb.append("-");
			sb.append(threadId.getAndIncrement());
			sb.append("-");
			sb.append(dataSessionId);
			Thread t = new Thread(r);
			t.setName(sb.toString());
			t.setDaemon(true);
			return t;
		}
	}

	/**
	 * Returns the {@link PlanUid} for the plan associated with this DataSession.
	 *
	 * @return {@link PlanUid}
	 */
	public PlanUid getPlanUid() {
		return id.getPlanUid();
	}
}
