package com.renrilin.engine.v3.datasession;

import com.ixlatra.service.backup.BackupFilesLogger;
import com.renrilin.engine.v3.datapipe.BackupDataPipe;
import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.IDataPipeDelegate;
import com.renrilin.engine.v3.datapipe.IDataPipeObserver;
import com.renrilin.engine.v3.datasession.backup.util.ExcludedParentsCache;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPostValidationService;
import com.renrilin.engine.v3.datasession.backup.validation.BackupSessionPreValidationService;
import com.renrilin.engine.v3.datasession.backup.validation.ValidationResult;
import com.renrilin.engine.v3.fileactivity.BackupFileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityQueue;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityVirtualTable;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.BinaryByteUnit;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the file backup flow for a BackupSession, including pre- and post-backup validation work.
 * <p>
 * Events are read one at a time from the session's file activity queue and handed to the data pipe. Large files are
 * deferred until all other files have been processed.
 */
public class BackupRunner {

	private static final Logger log = LoggerFactory.getLogger(BackupRunner.class, "V3E::");
	/**
	 * This is the default cap on deferred large-file events, used by the public constructor.
	 */
	private static final int MAX_PRIORITY_QUEUE_SIZE = 10000;
	// Any files larger than this are considered large
	private static final long LARGE_FILE_SIZE_THRESHOLD_BYTES = BinaryByteUnit.MEGABYTE.asBytes(500L).longValue();

	private final DataPipeService dataPipeService;
	private final ILocalStorageService localStorageService;
	private final V3EngineSettingsService settingsService;
	private final BackupSessionPreValidationService preValidationService;
	private final BackupSessionPostValidationService postValidationService;
	private final FileUtilityService fileUtilityService;
	private final AtomicBoolean scanRunning = new AtomicBoolean();
	private final AtomicBoolean fileActivityExclusionsPruning = new AtomicBoolean();

	/**
	 * In the case of a large file being detected, we will defer the processing until all other non-large files have been
	 * processed.
	 * <p>
	 * We store the events here.
	 */
	private final PriorityQueue<FileActivityEvent> deferredLargeFiles =
			new PriorityQueue<FileActivityEvent>(new FileLengthComparator());

	/**
	 * The number of entries allowed, before large files will no longer be deferred
	 */
	final int deferredLargedFilesPriorityQueueSize;

	/**
	 * Any files in a FileActivityQueue that are larger than this are added to {@link #deferredLargeFiles} instead
	 */
	final long largeFileSizeThresholdBytes;

	@PropertyContainer
	public static class Config {

		@Property(name = "c42.engine.backuprunner.delay", defaultValue = "1000", requiresRestart = false)
		@PropertyDescription("The delay, in milliseconds, to wait for more todos while a scan or file exclusion prune is in progress.")
		static final LongProperty BACKUP_DELAY = LongProperty.create();
	}

	/**
	 * This uses the default cap and threshold, and a new FileUtilityService.
	 */
	public BackupRunner(
			DataPipeService dataPipeService, ILocalStorageService localStorageService,
			V3EngineSettingsService settingsService,
			BackupSessionPreValidationService preValidationService,
			BackupSessionPostValidationService postValidationService) {
		this(
				dataPipeService, localStorageService, settingsService, preValidationService, postValidationService,
				new FileUtilityService(), MAX_PRIORITY_QUEUE_SIZE, LARGE_FILE_SIZE_THRESHOLD_BYTES);
	}

	/** Package-private constructor allows alternate values to be passed in */
	BackupRunner(
			DataPipeService dataPipeService, ILocalStorageService localStorageService,
			V3EngineSettingsService settingsService,
			BackupSessionPreValidationService preValidationService,
			BackupSessionPostValidationService postValidationService,
			FileUtilityService fileUtilityService, int deferredLargedFilesPriorityQueueSize,
			long largeFileSizeThresholdBytes) {

		this.dataPipeService = dataPipeService;
		this.localStorageService = localStorageService;
		this.settingsService = settingsService;
		this.preValidationService = preValidationService;
		this.postValidationService = postValidationService;
		this.fileUtilityService = fileUtilityService;
		this.deferredLargedFilesPriorityQueueSize = deferredLargedFilesPriorityQueueSize;
		this.largeFileSizeThresholdBytes = largeFileSizeThresholdBytes;
		// The event is removed using the last-modified time the pipe observed. A removal that
		// fails gives APPLICATION_ERROR instead of SUCCESS.
		this.dataPipeDelegate = (backupSessionId, event, observedLastMod) -> {
			if (localStorageService.fileActivityQueueRemove(backupSessionId, event, observedLastMod)) {
				return DataPipeResultAccumulator.DataPipeResult.SUCCESS;
			}
			log.warn("Unable to remove event from file activity queue, backupSessionId={}, event={}", backupSessionId,
					event);
			return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
		};
	}

	// count of consecutive runs that failed validation with a retryable error
	private int reconcileAttempts = 0;

	/**
	 * These flags are atomic. The backup loop reads them while a scan or a prune changes them.
	 */
	void setScanRunning(boolean scanning) {
		this.scanRunning.set(scanning);
	}

	boolean isScanRunning() {
		return this.scanRunning.get();
	}

	void setFileActivityExclusionsPruning(boolean isPruning) {
		this.fileActivityExclusionsPruning.set(isPruning);
	}

	boolean isFileActivityExclusionsPruning() {
		return this.fileActivityExclusionsPruning.get();
	}

	void performBackupOperations(BackupSession session, RunnerResult.Builder resultBuilder,
			BackupSessionControl control) {
		log.debug("{} BackupRunner starting", session.getId());
		try {
			ValidationResult result = setUpForBackup(session);

			if (result.isError()) {
				ValidationResult.ValidationError error = result.getError();
				var state = result.getState();
				log.info("BackupSession validation failed. backupSessionId={}, validationState={}, validationError={}",
						session.getId(), state, error);
				resultBuilder.stopReason(RunnerResult.StopReason.FAILED);

				boolean unrecoverableReconciliationError = true;
				// Only these two errors are treated as retryable and leave the validation state
				// unchanged. Every other validation error moves the session to RECOVER.
				if (error.equals(ValidationResult.ValidationError.PEER_MISSING)
						|| error.equals(ValidationResult.ValidationError.MESSAGING_ERROR)) {
					// on a failed reconcile, retry later.
					// these cases may resolve if the client or server is restarted or after a network outage.
					reconcileAttempts++;
					log.debug("Retrying on reconciliation failure.  result={} attempt {}", result, reconcileAttempts);
					unrecoverableReconciliationError = false;
				}

				if (unrecoverableReconciliationError) {
					// Put the session into RECOVER
					log.info("Setting validationState to RECOVER. backupSessionId={}", session.getId());
					localStorageService.backupSessionDataPutValidationState(session.getId(),
							V3LocalStorage.BackupSessionDataRecord.ValidationState.RECOVER);
				}

				return;
			}

			// validation succeeded, so reset the number of consecutive reconcile attempts
			reconcileAttempts = 0;

			boolean hasWork = session.hasWorkTodo();
			boolean scanning = isScanRunning();
			// skip the backup if we have no work to do and the scanner is not running
			if (hasWork || scanning) {
				log.debug("{} BackupRunner starting backup. isScanRunning={} {}", session.getId(), scanning,
						session.getSessionStats());
				performBackup(session, resultBuilder, control);
			} else {
				log.debug(
						"{} BackupRunner finishing, no work to do, no scanner running, and no exclusions pruning detected",
						session.getId());
				resultBuilder.stopReason(RunnerResult.StopReason.NO_WORK);
			}
		} catch (Exception e) {
			log.error("Failed when running {}", session.getId(), e);
			resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
		} finally {
			// unless the run failed, perform the post-backup validation tasks.
			if (resultBuilder.build().getStopReason() != RunnerResult.StopReason.FAILED) {
				backupCompletedTasks(session);
			}
			log.debug("BackupRunner done {}", session.getId());
		}
	}

	/**
	 * Performs various checks before the backup begins.
	 */
	ValidationResult setUpForBackup(BackupSession session) {
		BackupSessionId id = session.getId();
		int numScheduledFiles = session.getSessionStats().getNumScheduledFiles();
		long numScheduledBytes = session.getSessionStats().getNumScheduledBytes();

		// Move the scheduled work to the current queue and reset the todo stats.
		localStorageService.backupSessionDataToggleQueueState(id);
		resetTodoStats(session.getSessionStats(), session.getBackupSessionActiveStats());
		log.debug("{} Queue toggle assigned {} files ({} bytes) to current queue", id, numScheduledFiles,
				numScheduledBytes);

		// Start the backup session
		boolean messageSendSuccess = session.start();
		// A start failure is reported as MESSAGING_ERROR, so it is retried later without RECOVER,
		// even though the queue has already been toggled.
		if (!messageSendSuccess) {
			log.info("Unable to start backupSession={}", session);
			return ValidationResult.error(ValidationResult.ValidationError.MESSAGING_ERROR);
		}
		localStorageService.backupSessionLoad(session.getId());

		return preValidationService.performValidation(session);
	}

	void backupCompletedTasks(BackupSession session) {
		// A false result is only logged and does not change the stop reason.
		boolean result = postValidationService.performValidation(session);

		// a failure here is not fatal; the tasks are retried later.
		if (!result) {
			log.warn("{} Unable to perform post-backup validation tasks, will retry again later", session.getId());
		}
	}

	private void resetTodoStats(SessionStats stats, BackupSessionActiveStats activeStats) {
		activeStats.reset();
		synchronized (stats) {
			stats.setLastBackupTimestamp(Time.getNowInMillis());
			// Scheduled work is moved into the remaining counts before the scheduled counts are
			// set to zero. This is done under the same lock on stats as the per-file updates.
			stats.adjustNumRemainingFileToBackup(stats.getNumScheduledFiles());
			stats.adjustNumRemainingSourceBytes(stats.getNumScheduledBytes());
			stats.setNumScheduledFiles(0);
			stats.setNumScheduledBytes(0);
			localStorageService.backupSessionDataPutBackupSessionStats(stats);
		}
	}

	private void performBackup(BackupSession session, RunnerResult.Builder resultBuilder,
			BackupSessionControl control) {
		log.debug("Performing backup for {}", session.getId());
		DataPipeResultAccumulator accumulator = new DataPipeResultAccumulator();
		Optional<BackupDataPipe> dp = dataPipeService.getDataPipe(session.getId());
		if (dp.isEmpty()) {
			log.warn("No data pipe was found for {}", session.getId());
			resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
			return;
		}

		AtomicLong pendingNumRemainingSourceBytes = new AtomicLong(0);
		BackupDataPipe dataPipe = dp.get();

		// Similar to pendingNumRemainingSourceBytes, store every txnId that will be in this session
		// and call .contains() on this hash set when we're processing a DataPipe's onBatchSent
		// callback so we don't update the session stats for other sessions that happen to be running
		// at the same time.
		Set<Long> txnIds = Sets.newConcurrentHashSet();
		// The observer is registered before any transaction is created and removed in the finally
		// block. Batch callbacks therefore stop reaching this run's counters once the method ends.
		DataPipeObserver dpObserver = new DataPipeObserver(dataPipe, session, txnIds, pendingNumRemainingSourceBytes);
		dataPipe.registerObserver(dpObserver);
		// Files that were skipped because their root is not on disk.
		// These are not counted in the result stats.
		long numFilesMissingRootOnDisk = 0;

		ExcludedParentsCache parentCache = new ExcludedParentsCache(session.getPlanUid(), settingsService);
		BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator iter = null;
		try {
			// Remember this flag on work iterator acquisition so that we can track when a scan finishes.
			// If a scan finishes while we are backing up, we should continue processing newly enqueued items.
			boolean scanRunningWhenIteratorAcquired = isScanRunning();
			iter = localStorageService.fileActivityQueueGetIterator(session.getId());
			BackupSessionActiveStats activeStats = session.getBackupSessionActiveStats();
			PlanUid planUid = session.getId().getPlanUid();
			// Transaction listeners can put an application error into the accumulator from outside
			// this loop. The check at the top of each iteration stops new work once one has been
			// recorded.
			while (!accumulator.isApplicationError()) {

				RunnerResult.StopReason stopReason = control.checkStopReason();
				if (stopReason != null) {
					log.info("Stop while performing backup for {}, stopReason={}", session.getId(), stopReason);
					resultBuilder.stopReason(stopReason);
					// The iterator is still closed by the finally block after this return.
					dataPipe.cancelAllTransactions(session.getId());
					return;
				}

				// An empty result means either a read error or no entry at all. Both stop the run
				// as FAILED.
				Optional<FileActivityEvent> maybeFileActivityEvent = getNextEvent(session.getId(), iter);

				if (maybeFileActivityEvent.isEmpty()) {
					log.warn("Unable to read from FileActivityQueue while performing backup for {}", session.getId());
					resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
					dataPipe.cancelAllTransactions(session.getId());
					return;
				}

				FileActivityEvent eventFromQueue = maybeFileActivityEvent.get();
				log.debug("{} Backing up event={}", session.getId(), eventFromQueue);

				// A FinishedFilesEvent is only returned once all files, including any deferred large
				// files, have been handed out. FinishedFilesEvent's aren't backed up.
				if (!(eventFromQueue instanceof BackupSessionFileActivityQueue.FinishedFilesEvent)) {
					Optional<PathSelectionRules> maybePSR = settingsService.getPathSelectionRulesForPlanUid(planUid);
					// PathSelectionRules are expected to be available, but, just in case...
					if (maybePSR.isPresent()) {
						BackupFileActivityEvent event =
								new BackupFileActivityEvent(
										planUid, eventFromQueue, fileUtilityService, maybePSR.get());

						// A deselected path that is not excluded is only taken off the queue; no
						// transaction is created for it. Excluded paths still go on to the data
						// pipe.
						if (!event.isSelected() && !event.isExcluded()) {
							log.debug("{} No longer interested in deselected path={}", session.getId(), event.getPath());
							dataPipeDelegate.afterInFlightWorkInserted(session.getId(), event, event.getLastMod());
							continue;
						}

						// The root could become unavailable during the cycle, so we check before we pass
						// work forward for each file that we process
						RootPaths rootPaths = session.getRootPaths();
						// A missing root removes the event from the queue instead of leaving it
						// there. These files are counted only for the log message below and are
						// not added to the result.
						if (!rootPaths.hasRootOnDisk(event.getPath())) {
							log.debug("Root is no longer available, ignoring event. backupSessionId={} path={} roots={}",
									session.getId(), event.getPath(),
									rootPaths.getPaths());
							// Remove this event from the file activity queue.
							// Otherwise the session will never complete when a root path is unavailable.
							dataPipeDelegate.afterInFlightWorkInserted(session.getId(), event, event.getLastMod());
							numFilesMissingRootOnDisk++;
							continue;
						}

						// The event is removed from the queue so the same path is not checked and
						// skipped again on later passes.
						if (parentCache.isAnyParentExcluded(event.getPath())) {
							log.debug("{} Not interested in path={} because one of its ancestors is excluded",
									session.getId(), event.getPath());
							// Removing the event from the file activity queue here ensures we don't continuously
							// check and ignore it.
							dataPipeDelegate.afterInFlightWorkInserted(session.getId(), event, event.getLastMod());
							continue;
						}

						// Execute transaction
						BackupDataPipeTransaction txn = dataPipe.createTransaction(session.getId(), event);
						txn.addListener(createTxnListener(resultBuilder, accumulator, session, dataPipe,
								localStorageService, pendingNumRemainingSourceBytes));
						// The id is added before processEvent, because batches sent while the
						// event is being processed are only counted by DataPipeObserver if their
						// txId is already in this set.
						txnIds.add(txn.getTransactionId());
						DataPipeResultAccumulator.DataPipeResult result =
								dataPipe.processEvent(txn, event, dataPipeDelegate, control);
						accumulator.updateResult(result);
						continue;

					} else {
						log.warn("PathSelectionRules unavailable for planUid={}, unable to process event={}",
								planUid, eventFromQueue);
						resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
						dataPipe.cancelAllTransactions(session.getId());
						return;
					}
				}

				// Allow the file scanner to delay backup operations while it is actively processing.
				// Add new work that arrives and re-run until there is no more work at which point the scan
				// must be finished. (If the scan was running when we arrived and is still running when
				// our queue entries run dry, we've caught up to it.)
				if (scanRunningWhenIteratorAcquired
						&& accumulator.isApplicationError() == false) {
					// The delay is read again on each pass, so a change takes effect without a
					// restart.
					long delay = Config.BACKUP_DELAY.getValue();
					log.debug("File scan was running, delay for {}ms", delay);
					ThreadUtils.delay(delay);
					if (iter != null) {
						iter.close();
					}
					scanRunningWhenIteratorAcquired = isScanRunning();
					iter = localStorageService.fileActivityQueueGetIterator(session.getId());
					continue;
				}

				// We've reached the end of the queue and have nothing left to process
				break;
			}
			// We check application error twice here, as it is possible for an error to pop
			// in after getEvent, but before we've processed the event.
			if (accumulator.isApplicationError()) {
				log.warn("{} Application error while performing backup, cancelling all transactions", session.getId());
				dataPipe.cancelAllTransactions(session.getId());
			}
			// And now wait for all of the transactions in the session to finish up
			dataPipe.awaitComplete(session.getId());

			if (accumulator.isApplicationError()) {
				resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
			} else {
				resultBuilder.stopReason(RunnerResult.StopReason.COMPLETED);
			}
			// Record the final send rate
			double sendRate = dataPipe.getStats().avgWriteRateInBytesPerSec;
			activeStats.setSendRateInBytesPerSec(sendRate);
		} catch (Exception ex) {
			log.warn("{} Exception while performing backup, cancelling all transactions", session.getId(), ex);
			dataPipe.cancelAllTransactions(session.getId());
			resultBuilder.stopReason(RunnerResult.StopReason.FAILED);
		} finally {
			if (iter != null) {
				iter.close();
			}
			dataPipe.unregisterObserver(dpObserver);
			deferredLargeFiles.clear();
			// The sending-file stats are cleared on every exit path, including stops and
			// exceptions.
			BackupSessionActiveStats activeStats = session.getBackupSessionActiveStats();
			if (activeStats != null) {
				activeStats.setSendingFileTodoStats(null);
			}
		}
		if (numFilesMissingRootOnDisk > 0) {
			log.info("{} Skipped {} files with missing roots",
					session.getId(), numFilesMissingRootOnDisk);
		}
	}

	Optional<FileActivityEvent> getNextEvent(BackupSessionId sessionId,
			BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator iter) {
		LocalStorageResult<FileActivityEvent> fileActivityEventResult;

		while (true) {
			fileActivityEventResult = localStorageService.fileActivityQueuePeekNext(iter);
			// If we can't read from the queue
			if (fileActivityEventResult.isError() || !fileActivityEventResult.isPresent()) {
				log.warn("{} Unable to read from FileActivityQueue while performing backup, result={}",
						sessionId,
						fileActivityEventResult);
				return Optional.empty();
			}

			// If the event we got was a FinishedFilesEvent, then we've backed up all of the non-large
			// files. Pop out of the loop and instead pull the next large file out of our priority
			// queue.
			// If there aren't any deferred large files, then we've most likely finished backing up and
			// we return the FinishedFilesEvent and let the backup complete
			if (fileActivityEventResult.get() instanceof BackupSessionFileActivityQueue.FinishedFilesEvent) {
				try {
					// remove() throws NoSuchElementException on an empty queue, and that exception
					// is the signal that every deferred file has been handed out. Deferred files
					// leave smallest first, one per FinishedFilesEvent seen.
					FileActivityEvent event = this.deferredLargeFiles.remove();
					log.info("{} Backup started for large file, event={}", sessionId, event);
					return Optional.of(event);
				} catch (NoSuchElementException e) {
					log.debug(
							"{} Finished processing all files, and there are no additional deferred large files to process",
							sessionId);
					return Optional.of(fileActivityEventResult.get());
				}
			}

			// At this point, fileActivityEventResult is not empty nor is it a FinishedFilesEvent
			FileActivityEvent event = fileActivityEventResult.get();

			// If the current event in our BackupSessionFileActivityIterator is over our large file
			// threshold, we simply insert it into our priority queue and loop again to get the next event.
			// To help prevent a possible memory overrun if there are a ton of large files on disk
			// when they are first enabled, we will stop deferring large files once we have reached
			// a predetermined amount of large files in our priority queue. Processing the files
			// the best way we can is better than having no files backed up at all
			if (event.getLength() > largeFileSizeThresholdBytes) {
				// Once the queue holds deferredLargedFilesPriorityQueueSize events (10000 by
				// default), further large files are returned in queue order. With a cap of 2, the
				// third large file read is processed immediately.
				if (this.deferredLargeFiles.size() < this.deferredLargedFilesPriorityQueueSize) {
					log.debug("{} Large file detected (exceeds {} bytes), deferring event={}", sessionId,
							largeFileSizeThresholdBytes, event);
					this.deferredLargeFiles.add(event);
					continue;
				} else {
					log.info(
							"{} Unable to defer large file, priority queue has reached its max size ({} entries). Immediately processing event={}",
							sessionId, this.deferredLargedFilesPriorityQueueSize, event);
				}
			}

			// We arrive here for a non-large file, or when the priority queue has reached its max size.
			// Return the event from the file activity queue
			return Optional.of(event);
		}
	}

	public boolean cancelBackup(BackupSessionId backupSessionId) {
		Optional<BackupDataPipe> dp = dataPipeService.getDataPipe(backupSessionId);
		if (dp.isEmpty()) {
			log.warn("No data pipe was found for {}", backupSessionId);
			return false;
		}

		log.info("Cancelling all transactions for backupsession={}", backupSessionId);

		BackupDataPipe dataPipe = dp.get();
		return dataPipe.cancelAllTransactions(backupSessionId);
	}

	private BackupDataPipeTransaction.BackupDataPipeTxnListener createTxnListener(RunnerResult.Builder resultBuilder,
			DataPipeResultAccumulator accumulator, BackupSession backupSession, BackupDataPipe dataPipe,
			ILocalStorageService localStorageService, AtomicLong pendingNumRemainingSourceBytes) {
		return new BackupDataPipeTransaction.BackupDataPipeTxnListener() {

			@Override
			public void transactionStarted(BackupDataPipeTransaction txn) {
				resultBuilder.incrementNumFilesAttempted();
			}

			@Override
			public void transactionFailed(BackupDataPipeTransaction txn,
					DataPipeResultAccumulator.DataPipeResult errorResult) {
				log.debug("DataPipeTransaction failed errorResult={}, txn={}", errorResult, txn);
				BackupFilesLogger.logFileError(txn.getFileActivityEvent().getFilePath(), errorResult.name());
				// Record the error
				accumulator.updateResult(errorResult);
				updateBackupSessionStatsForCompletedFile(txn, backupSession.getSessionStats(),
						backupSession.getBackupSessionActiveStats());
				// Unless there is an error with the file itself, the failure is retried
				if (!(errorResult == DataPipeResultAccumulator.DataPipeResult.FILE_ERROR)) {
					// Schedule this file to be sent again
					backupSession.enqueueWorkForRetry(txn.getFileActivityEvent().getFilePath(), true,
							false);
				}
				// Rollback the stats
				BackupSessionActiveStats activeStats = backupSession.getBackupSessionActiveStats();
				double sendRate = dataPipe.getStats().avgWriteRateInBytesPerSec;
				long numBytesCompleted = txn.getStats().getNumBytesCompleted();
				// This takes one file and its completed bytes back out of the active send stats.
				activeStats.rollbackSendStats(1, numBytesCompleted, sendRate);
			}

			@Override
			public void transactionComplete(BackupDataPipeTransaction txn) {
				Objects.requireNonNull(txn);
				long numBytes = txn.getFileActivityEvent().getLength();
				resultBuilder.incrementNumFilesCompleted();
				resultBuilder.addBytesCompleted(numBytes);
				updateBackupSessionStatsForCompletedFile(txn, backupSession.getSessionStats(),
						backupSession.getBackupSessionActiveStats());
				// Update the DBV to include all of the source block checksums
				txn.getInFlightSourceBlockChecksums().forEach(sourceBlockChecksum -> {
					log.trace("Inserting sourceBlockChecksum={} into DBV for backupSession={}",
							sourceBlockChecksum, backupSession.id);
					localStorageService.blockViewInsert(backupSession.id, sourceBlockChecksum);
				});
				// Update the send rate without changing the session stats
				BackupSessionActiveStats activeStats = backupSession.getBackupSessionActiveStats();
				double sendRate = dataPipe.getStats().avgWriteRateInBytesPerSec;
				activeStats.setSendRateInBytesPerSec(sendRate);
			}

			// Failed transactions also come through here, so a failed file still leaves the
			// remaining-files and remaining-bytes counts. A retried file is counted again when
			// enqueueWorkForRetry schedules it.
			private void updateBackupSessionStatsForCompletedFile(BackupDataPipeTransaction txn, SessionStats stats,
					BackupSessionActiveStats activeStats) {

				long numBytes = txn.getFileActivityEvent().getLength();

				// Lock the stats so concurrent updates don't stomp on each other's values.
				synchronized (stats) {
					stats.setLastBackupTimestamp(Time.getNowInMillis());
					stats.adjustNumRemainingFileToBackup(-1);
					activeStats.adjustSessionFilesCompleted(1);
					// Replace the bytes already counted as sent with the file's actual length.
					long pendingBytes = pendingNumRemainingSourceBytes.getAndSet(0);
					long finalAdjustment = pendingBytes - numBytes;
					stats.adjustNumRemainingSourceBytes(finalAdjustment);
					localStorageService.backupSessionDataPutBackupSessionStats(stats);
				}
				if (log.isDebugEnabled()) {
					log.debug("Removed {} bytes from current queue for file {}",
							numBytes, txn.getFileActivityEvent().getFilePath());
				}
			}
		};
	}

	private final IDataPipeDelegate dataPipeDelegate;

	static class DataPipeObserver implements IDataPipeObserver {

		private final BackupDataPipe dataPipe;
		private final BackupSession session;
		private final Set<Long> txnIds;
		private final AtomicLong pendingNumRemainingSourceBytes;

		DataPipeObserver(BackupDataPipe dataPipe, BackupSession session, Set<Long> txnIds,
				AtomicLong pendingNumRemainingSourceBytes) {
			this.dataPipe = dataPipe;
			this.session = session;
			this.txnIds = txnIds;
			this.pendingNumRemainingSourceBytes = pendingNumRemainingSourceBytes;
		}

		@Override
		public void onBatchSent(List<FileDataItem> sentItems) {

			BackupSessionActiveStats activeStats = session.getBackupSessionActiveStats();

			// Ensure any FileDataItems that don't belong to this backup session are
			// discarded when updating the session stats.
			long sourceLength = sentItems.stream()
					.filter(fd -> txnIds.contains(fd.getTxId()))
					.flatMap(fd -> fd.getTransportBlocks().stream())
					.filter(fd -> fd.getTransportBlockMetadata().isMetadata() == false)
					.mapToLong(transportBlock -> transportBlock.getTransportBlockMetadata().getSourceLength())
					.sum();

			long transportLength = sentItems.stream()
					.filter(fd -> txnIds.contains(fd.getTxId()))
					.flatMap(fd -> fd.getTransportBlocks().stream())
					.mapToLong(transportBlock -> transportBlock.getTransportBlockMetadata().getTransportLength())
					.sum();

			double sendRate = dataPipe.getStats().avgWriteRateInBytesPerSec;
			activeStats.updateSendStats(sourceLength, transportLength, sendRate);

			SessionStats stats = session.getSessionStats();
			stats.adjustNumRemainingSourceBytes(-sourceLength);

			pendingNumRemainingSourceBytes.addAndGet(sourceLength);
		}
	}

	/**
	 * Comparator that orders {@link FileActivityEvent}'s by the filesize. The smallest file will be at the head of the Queue.
	 */
	static class FileLengthComparator implements Comparator<FileActivityEvent> {

		@Override
		public int compare(FileActivityEvent o1, FileActivityEvent o2) {
			// Sorting is by ascending length, so the smallest deferred file is at the head. The
			// order among files of equal length is not defined.
			return Long.compare(o1.getLength(), o2.getLength());
		}
	}
}
