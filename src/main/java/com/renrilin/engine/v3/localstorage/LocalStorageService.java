/*
 * Gathers the engine's persisted tables behind one service. The constructors either build each
 * LevelDB-backed table from files of a single LevelDbLocalStorage object, or accept every table
 * ready-made. Most methods forward one call to one table and pass its boolean or
 * LocalStorageResult straight back. Local file view access is serialized through one fair
 * reentrant lock, which getLock also hands out; the other tables are called without it. startUp
 * opens the underlying storage and shutDown closes it after the parent service shuts down, while
 * session removal and in-flight work insertion combine several tables in a fixed order.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.renrilin.engine.v3.fileactivity.scan.EngineLFVTraversalData;
import com.renrilin.engine.v3.fileactivity.scan.PersistedScanStats;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityVirtualTable;
import com.renrilin.engine.v3.localstorage.leveldb.ClientFileChainIterator;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbBackupSessionData;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbDestinationBlockView;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbDestinationData;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbEngineState;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbFileActivityQueue;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbFileChain;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbInFlightWork;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalFileView;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalStorage;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbPlanData;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbScanTodoQueue;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbSecurePathSet;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.service.AbstractIdleServiceWithDependentServices;
import com.renrilin.service.AuthScope;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * This Service provides an entry point for the Backup Engine to access the {@link ILocalStorage}
 * implementation.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class LocalStorageService extends AbstractIdleServiceWithDependentServices implements ILocalStorageService,
		IEngineDiagResponder {
	private static final Logger log = LoggerFactory.getLogger(LocalStorageService.class, "V3E::");

	/**
	 * Held around every local file view call in this class, including across the get and put of
	 * the tag methods. Fairness makes waiting threads acquire it roughly in arrival order, so a
	 * steady stream of callers cannot keep one waiting indefinitely. Because it is reentrant, a
	 * caller that took it through getLock can still call the localFileView methods here without
	 * deadlocking.
	 */
	private final ReentrantLock fileActivityLock = new ReentrantLock(/* fairness */true);

	/**
	 * Opened by startUp, closed by shutDown and dumped by dump; the individual table fields are
	 * not opened or closed themselves.
	 */
	private final ILocalStorage localStorage;

	// field representation of each table - encouraged to share the underlying local storage provider
	private final IEngineState engineState;
	private final ILocalFileView localFileView;
	private final IInFlightWork inFlightWork;
	private final IPlanData planData;
	private final IDestinationData destinationData;
	private final IBackupSessionData backupSessionData;
	private final IFileActivityQueue fileActivityQueue;
	private final IDestinationBlockView destinationBlockView;
	private final IFileChain fileChain;
	private final ISecurePathSet securePathSet;
	private final IScanTodoQueue scanTodoQueue;
	/**
	 * Kept only so getDiagnostics can derive the database path again; the tables do not use it
	 * after construction.
	 */
	private final AgentPaths agentPaths;
	private final FileUtilityService fileUtilityService;

	/**
	 * Injection-compatible constructor
	 *
	 * @param agentPaths provides path destination for localstorage
	 * @param fileUtilityService provides fs access to build localstorage file path
	 */
	@Inject
	LocalStorageService(AgentPaths agentPaths, FileUtilityService fileUtilityService) {
		// Derives the LevelDB directory from the agent paths, then delegates so that both injected
		// and explicit-path construction build the tables the same way.
		this(
				LevelDbLocalStorage.getLevelDbFilePath(agentPaths, fileUtilityService),
				agentPaths,
				fileUtilityService
		);
	}

	public LocalStorageService(String persistentStorePath, AgentPaths agentPaths, FileUtilityService fileUtilityService) {
		log.debug("Constructing {} with path {}", LocalStorageService.class.getSimpleName(), persistentStorePath);

		// Every table below is created on a file or view taken from this one storage object, so
		// they all live in the same store; opening it is left to startUp.
		final LevelDbLocalStorage levelDbLocalStorage = LevelDbLocalStorage.getInstance(persistentStorePath);

		// Fails with NullPointerException at construction if either helper is missing, whereas the
		// table-by-table constructor stores its arguments unchecked.
		this.agentPaths = Objects.requireNonNull(agentPaths);
		this.localStorage = levelDbLocalStorage;
		this.engineState = new LevelDbEngineState(levelDbLocalStorage.getEngineStateFile());
		this.localFileView = new LevelDbLocalFileView(levelDbLocalStorage.getLocalFileViewFile());
		this.inFlightWork = new LevelDbInFlightWork(levelDbLocalStorage.getInFlightWorkFile());
		this.planData = new LevelDbPlanData(levelDbLocalStorage.getPlanDataFile());
		this.destinationData = new LevelDbDestinationData(levelDbLocalStorage.getDestinationDataFile());
		this.backupSessionData = new LevelDbBackupSessionData(levelDbLocalStorage.getBackupSessionDataFile());
		// Unlike the other tables, the queue is given the backup session table and the whole
		// storage rather than a single file, so it reads and writes session records through the
		// same backupSessionData instance held here.
		this.fileActivityQueue = new LevelDbFileActivityQueue(backupSessionData, levelDbLocalStorage);
		this.destinationBlockView = new LevelDbDestinationBlockView(levelDbLocalStorage.getDestinationBlockView());
		this.fileChain = new LevelDbFileChain(levelDbLocalStorage.getFileChainFile());
		this.securePathSet = new LevelDbSecurePathSet(levelDbLocalStorage.getSecurePathSet());
		this.scanTodoQueue = new LevelDbScanTodoQueue(levelDbLocalStorage.getScanTodoQueueFile());
		this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
	}

	/**
	 * Alternative constructor taking each table directly
	 */
	public LocalStorageService(ILocalStorage localStorage,
	                           IEngineState engineState,
	                           ILocalFileView localFileView,
	                           IInFlightWork inFlightWork,
	                           IPlanData planData,
	                           IDestinationData destinationData,
	                           IBackupSessionData backupSessionData,
	                           IFileActivityQueue fileActivityQueue,
	                           IDestinationBlockView destinationBlockView,
	                           IFileChain fileChain,
	                           ISecurePathSet securePathSet,
	                           IScanTodoQueue scanTodoQueue,
	                           AgentPaths agentPaths,
	                           FileUtilityService fileUtilityService) {
		// Stores each argument as given, with no null checks; a null table only fails when a
		// method that forwards to it is first called.
		this.agentPaths = agentPaths;
		this.localStorage = localStorage;
		this.engineState = engineState;
		this.localFileView = localFileView;
		this.inFlightWork = inFlightWork;
		this.planData = planData;
		this.destinationData = destinationData;
		this.backupSessionData = backupSessionData;
		this.fileActivityQueue = fileActivityQueue;
		this.destinationBlockView = destinationBlockView;
		this.fileChain = fileChain;
		this.securePathSet = securePathSet;
		this.scanTodoQueue = scanTodoQueue;
		this.fileUtilityService = fileUtilityService;
	}

	/**
	 * @see ILocalStorage#open()
	 */
	public void startUp() throws IOException {
		log.debug("STARTING");
		// Stopwatch renders its elapsed time in toString, so the STARTED log line reports how long
		// opening the storage took.
		Stopwatch sw = Stopwatch.createStarted();

		// initialize the underlying storage
		localStorage.open();

		log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
	}

	/**
	 * @see ILocalStorage#close()
	 */
	@Override
	public void shutDown() {
		log.debug("SHUTDOWN:: STOPPING");
		Stopwatch sw = Stopwatch.createStarted();

		// The parent shutdown runs first, so the storage is still open while it runs; the storage
		// is closed only afterwards.
		super.shutDown();
		localStorage.close();

		log.info("SHUTDOWN:: STOPPED {} in {}", getClass().getSimpleName(), sw);
	}

	@Override
	public ReentrantLock getLock() {
		// Returns the same lock the local file view methods take, so a caller can hold it across
		// several calls and keep them together with respect to other local file view users of this
		// service.
		return fileActivityLock;
	}

	@Override
	public LocalStorageResult<IEngineState.IMaintenanceData> engineStateMaintenanceDataGet() {
		return engineState.getMaintenanceData();
	}

	@Override
	public boolean engineStateMaintenanceDataPut(IEngineState.IMaintenanceData maintenanceData) {
		return engineState.putMaintenanceData(maintenanceData);
	}

	@Override
	public LocalStorageResult<IEngineState.IExcludesHashData> engineStateExcludesDataGet(Supplier<IEngineState.IExcludesHashData> initialValueIfAbsent) {
		return engineState.getExcludesHashData(initialValueIfAbsent);
	}

	@Override
	public boolean engineStateExcludesDataPut(IEngineState.IExcludesHashData excludesHashData) {
		return engineState.putExcludesHashData(excludesHashData);
	}

	@Override
	public boolean engineStateExcludesDataClear() {
		return engineState.clearExcludesHashData();
	}

	@Override
	public LocalStorageResult<ActiveScanState> engineStateGetActiveScan() {
		return engineState.getActiveScan();
	}

	@Override
	public boolean engineStateClearActiveScan(@Nullable ActiveScanStatus activeScanStatus) {
		// The DebugRuntimeException is never thrown; it is created only to capture the caller's
		// stack for the debug log.
		log.debugWithTraceStack("Setting persisted active scan state to idle", new DebugRuntimeException());

		// The in-memory status moves to idle before the persisted state is cleared, and it stays
		// idle even when clearActiveScan returns false.
		if (activeScanStatus != null) {
			activeScanStatus.toIdle();
		}
		return engineState.clearActiveScan();
	}

	@Override
	public boolean engineStatePutActiveScan(ActiveScanState activeScanState,
	                                        @Nullable ActiveScanStatus activeScanStatus,
	                                        @Nullable PersistedScanStats persistedScanStats) {
		log.debugWithTraceStack("Setting persisted active scan state to {}", new DebugRuntimeException(), activeScanState);

		// The in-memory status is updated first and regardless of the outcome, so after a false
		// return it can show a state that was not persisted; a null persistedScanStats is passed
		// on as is.
		if (activeScanStatus != null) {
			activeScanStatus.toState(activeScanState);
		}
		return engineState.putActiveScan(activeScanState, persistedScanStats);
	}

	@Override
	public LocalStorageResult<PersistedScanStats> engineStateGetPersistedScanStats() {
		return engineState.getPersistedScanStats();
	}

	@Override
	public boolean engineStateLFVTraversalDataPut(EngineLFVTraversalData lfvTraversalData) {
		return engineState.putLFVTraversalData(lfvTraversalData);
	}

	@Override
	public LocalStorageResult<EngineLFVTraversalData> engineStateLFVTraversalDataGet() {
		return engineState.getLFVTraversalData();
	}

	@Override
	public LocalStorageResult<LocalFile> localFileViewGet(String filePath) {
		// Reads are locked too, so a lookup never sees a record while one of the tag methods below
		// is between its get and put.
		fileActivityLock.lock();
		try {
			return localFileView.get(filePath);
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public ILocalFilePathIterator localFileViewGetPathIterator(String baseDir) {
		fileActivityLock.lock();
		try {
			// The lock is released as soon as the iterator is returned, so the iteration itself
			// runs outside it unless the caller holds getLock.
			return localFileView.pathIterator(baseDir);
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public boolean localFileViewPut(String filePath, LocalFile localFile) {
		// Logged before the lock is taken, so the trace line can appear while another thread still
		// holds it.
		log.trace("localFileViewPut({}, {})", filePath, localFile);
		fileActivityLock.lock();
		try {
			return localFileView.put(filePath, localFile);
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public boolean localFileViewRemove(String filePath) {
		fileActivityLock.lock();
		try {
			log.trace("Removing file from the Local File View. filePath={}", filePath);
			return localFileView.remove(filePath);
		} finally {
			fileActivityLock.unlock();
		}
	}

	/**
	 * Adds a session tag to the LFV record for the path, if the record exists.
	 */
	@Override
	public boolean localFileViewAddSessionTag(String filePath, BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		// Argument checks throw IllegalArgumentException before the lock is taken, so bad input
		// never blocks on or holds the lock.
		Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "File path is required");
		Preconditions.checkArgument(backupSessionId != null, "BackupSessionId is required");
		Preconditions.checkArgument(dataSyncUid != null, "DataSyncUid is required");
		// The lock spans the get, the tag change and the put, so two tag updates to the same path
		// cannot both read the old record and overwrite each other.
		fileActivityLock.lock();
		try {
			LocalStorageResult<LocalFile> lfve = localFileView.get(filePath);

			// A read error returns false without writing anything.
			if (lfve.isError()) {
				return false;
			} else if (!lfve.isPresent()) {
				// a missing record is not treated as a failure
				log.debug("Unable to add session tag, LFV record is missing for path={}", filePath);
				// Example: tagging a path that has no record yet writes nothing and returns true,
				// so callers cannot tell this case from a successful tag by the return value.
				return true;
			} else {
				LocalFile localFile = lfve.get();
				localFile.addSessionTag(backupSessionId, dataSyncUid);
				// The modified record is written back whole, and the put's result becomes the
				// method's result.
				return localFileView.put(filePath, localFile);
			}
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public boolean localFileViewRemoveSessionTag(String filePath,
	                                             BackupSessionId backupSessionId) {
		// Same read-modify-write under the lock as localFileViewAddSessionTag, but only the
		// session id is needed to drop the tag, so there is no DataSyncUid check.
		Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "File path is required");
		Preconditions.checkArgument(backupSessionId != null, "BackupSessionId is required");
		fileActivityLock.lock();
		try {
			LocalStorageResult<LocalFile> lfve = localFileView.get(filePath);

			if (lfve.isError()) {
				return false;
			} else if (!lfve.isPresent()) {
				// a missing record is not treated as a failure
				log.debug("Unable to remove session tag, LFV record is missing for path={}", filePath);
				return true;
			} else {
				LocalFile localFile = lfve.get();
				localFile.removeSessionTag(backupSessionId);
				return localFileView.put(filePath, localFile);
			}
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public boolean localFileViewAddSessionExcludeTag(String filePath, BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		// Same shape as localFileViewAddSessionTag, but records the session in the exclude tags of
		// the record instead of its session tags.
		Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "File path is required");
		Preconditions.checkArgument(backupSessionId != null, "BackupSessionId is required");
		Preconditions.checkArgument(dataSyncUid != null, "DataSyncUid is required");
		fileActivityLock.lock();
		try {
			LocalStorageResult<LocalFile> lfve = localFileView.get(filePath);

			if (lfve.isError()) {
				return false;
			} else if (!lfve.isPresent()) {
				// a missing record is not treated as a failure
				log.debug("Unable to add session exclude tag, LFV record is missing for path={}", filePath);
				return true;
			} else {
				LocalFile localFile = lfve.get();
				localFile.addSessionExcludeTag(backupSessionId, dataSyncUid);
				return localFileView.put(filePath, localFile);
			}
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public boolean localFileViewRemoveSessionExcludeTag(String filePath,
	                                                    BackupSessionId backupSessionId) {
		// Mirrors localFileViewRemoveSessionTag for exclude tags: error gives false, a missing
		// record gives true, otherwise the updated record is put back.
		Preconditions.checkArgument(StringUtils.isNotBlank(filePath), "File path is required");
		Preconditions.checkArgument(backupSessionId != null, "BackupSessionId is required");
		fileActivityLock.lock();
		try {
			LocalStorageResult<LocalFile> lfve = localFileView.get(filePath);

			if (lfve.isError()) {
				return false;
			} else if (!lfve.isPresent()) {
				// a missing record is not treated as a failure
				log.debug("Unable to remove session exclude tag, LFV record is missing for path={}", filePath);
				return true;
			} else {
				LocalFile localFile = lfve.get();
				localFile.removeSessionExcludeTag(backupSessionId);
				return localFileView.put(filePath, localFile);
			}
		} finally {
			fileActivityLock.unlock();
		}
	}

	@Override
	public void backupSessionLoad(BackupSessionId backupSessionId) {
	}

	@Override
	public void backupSessionRemove(BackupSessionId backupSessionId) {
		// Clears the session's file chain, in-flight work and file activity queues before removing
		// its session record; the results of these steps are discarded, so a failed step does not
		// stop the later ones and nothing is reported to the caller.
		fileChainReset(backupSessionId);
		inFlightWorkReset(backupSessionId);
		fileActivityQueue.clearQueues(backupSessionId);
		backupSessionData.remove(backupSessionId);
	}

	@Override
	public boolean insertInFlightWorkAndUpdateFileChain(BackupSessionId backupSessionId,
	                                                    InFlightWorkItem item,
	                                                    IFileChain.TxType txType) {

		// The in-flight work item is written first; if that fails the file chain is never touched
		// and false is returned.
		boolean inFlightResult = inFlightWork.add(backupSessionId, item);
		if (!inFlightResult) {
			// insert failure
			log.info(
					"Failure while inserting InFlightWork for backupSessionId={}, inFlightWorkItem={}, txType={}",
					backupSessionId, item, txType
			);
			return false;
		} else {
			// The chain entry is keyed by the item's file id, which is also what the rollback
			// below uses to find the item again.
			boolean fileChainResult = fileChain.update(backupSessionId, txType, item.getFileId());
			if (!fileChainResult) {
				// fileChain update failure, revert the in-flight work insert
				boolean reverted = inFlightWork.removeInFlightWorkItem(backupSessionId, item.getFileId());
				if (!reverted) {
					log.warn(
							"Updating FileChain failed, and unable to revert changes to InFlightWork for backupSessionId={}, inFlightWorkItem={}, txType={}",
							backupSessionId, item, txType
					);
				} else {
					log.info(
							"Failure while updating FileChain, backupSessionId={}, inFlightWorkItem={}, txType={}",
							backupSessionId, item, txType
					);
				}
			}
			// True only when both writes succeeded. Example: insert succeeds, chain update fails,
			// rollback succeeds gives false with an info log; if the rollback also fails the
			// result is still false, a warning is logged and the in-flight item remains stored.
			return fileChainResult;
		}
	}

	@Override
	public LocalStorageResult<InFlightWorkItem> inFlightWorkGet(BackupSessionId backupSessionId, FileId fileId) {
		return inFlightWork.get(backupSessionId, fileId);
	}

	@Override
	public boolean inFlightWorkItemRemove(BackupSessionId backupSessionId, FileId fileId) {
		return inFlightWork.removeInFlightWorkItem(backupSessionId, fileId);
	}

	@Override
	public boolean inFlightWorkReset(BackupSessionId backupSessionId) {
		return inFlightWork.reset(backupSessionId);
	}

	@Override
	public boolean inFlightWorkAddSentBlock(
			BackupSessionId backupSessionId, FileId fileId, MD5Value checksum
	) {
		return inFlightWork.addSentBlockChecksum(backupSessionId, fileId, checksum);
	}

	@Override
	public boolean securePathSetPut(SecurePathSetItem item) {
		return securePathSet.put(item);
	}

	@Override
	public boolean securePathSetRemove(PlanUid planUid) {
		return securePathSet.remove(planUid);
	}

	@Override
	public LocalStorageResult<SecurePathSetItem> securePathSetGetRecord(PlanUid planUid) {
		return securePathSet.get(planUid);
	}

	@Override
	public boolean securePathSetRemovePath(PlanUid planUid, String path) {
		return securePathSet.removeSelectionPath(planUid, path);
	}

	@Override
	public boolean securePathSetRemoveFileIdFromPath(PlanUid planUid, String selectionPath, String securePath) {
		return securePathSet.removeSecurePathFromSelectionPath(planUid, selectionPath, securePath);
	}

	@Override
	public boolean securePathSetAddPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected) {
		return securePathSet.addSelectionPath(planUid, selectionPath, isDirectory, isSelected);
	}

	@Override
	public boolean securePathSetAddPath(PlanUid planUid, String selectionPath, boolean isDirectory, boolean isSelected, String securePath) {
		return securePathSet.addSelectionPath(planUid, selectionPath, isDirectory, isSelected, securePath);
	}

	@Override
	public boolean securePathSetaddSecurePathToSelectionPath(PlanUid planUid, String selectionPath, String securePath) {
		return securePathSet.addSecurePathToSelectionPath(planUid, selectionPath, securePath);
	}

	@Override
	public boolean blockViewInsert(BackupSessionId backupSessionId, MD5Value blockChecksum) {
		// Block records are keyed by the session's destination, not by the session, so any
		// sessions sharing a destination guid read and write the same block set.
		return destinationBlockView.addRecord(backupSessionId.getDestinationGuid(), blockChecksum);
	}

	@Override
	public boolean blockViewRemove(BackupSessionId backupSessionId, MD5Value blockChecksum) {
		// The single checksum is wrapped in a one-element list because deleteBlocks works on a
		// collection of blocks.
		return destinationBlockView.deleteBlocks(
				backupSessionId.getDestinationGuid(), ImmutableList.of(blockChecksum)
		);
	}

	@Override
	public boolean blockViewInvalidate(BackupSessionId backupSesssionId) {
		// Drops every block recorded for the session's destination, which also removes the blocks
		// seen by any other session using that destination.
		return destinationBlockView.deleteAllBlocksForDestination(backupSesssionId.getDestinationGuid());
	}

	@Override
	public boolean containsBlock(DestinationGuid destinationGuid, MD5Value blockChecksum) {
		// Takes the destination directly, so lookups need no backup session.
		return destinationBlockView.containsBlock(destinationGuid, blockChecksum);
	}

	@Override
	public LocalStorageResult<FileChainEntry> fileChainGetLastEntry(BackupSessionId backupSessionId) {
		return fileChain.getLastEntry(backupSessionId);
	}

	@Override
	public LocalStorageResult<FileChainEntry> fileChainRemoveLastEntry(BackupSessionId backupSessionId) {
		return fileChain.removeLastEntry(backupSessionId);
	}

	@Override
	public boolean fileChainReset(BackupSessionId backupSessionId) {
		// The same clear that backupSessionRemove runs as its first step.
		return fileChain.clearFileChain(backupSessionId);
	}

	@Override
	public ClientFileChainIterator fileChainIterator(BackupSessionId backupSessionId) {
		return fileChain.fileChainIterator(backupSessionId);
	}

	@Override
	public LocalStorageResult<Boolean> fileChainHasChecksum(BackupSessionId backupSessionId, MD5Value checksum) {
		return fileChain.hasChecksum(backupSessionId, checksum);
	}

	@Override
	public LocalStorageResult<Boolean> fileChainExists(BackupSessionId backupSessionId) {
		return fileChain.fileChainExists(backupSessionId);
	}

	@Override
	public boolean planDataPutScanStats(PlanUid planUid, ScanStats scanStats) {
		return planData.putScanStats(planUid, scanStats);
	}

	@Override
	public LocalStorageResult<ScanStats> planDataGetScanStats(PlanUid planUid) {
		return planData.getScanStats(planUid);
	}

	@Override
	public boolean planDataPutUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash) {
		return planData.putUserExcludesHash(planUid, userExcludesHash);
	}

	@Override
	public boolean planDataClearUserExcludesHash(PlanUid planUid) {
		return planData.clearUserExcludesHash(planUid);
	}

	@Override
	public LocalStorageResult<SHA256Value> planDataGetUserExcludesHash(PlanUid planUid, Supplier<SHA256Value> initialValueIfAbsent) {
		return planData.getUserExcludesHash(planUid, initialValueIfAbsent);
	}

	@Override
	public boolean planDataEnsureExists(PlanUid planUid) {
		// Forwards to the plan table; what counts as existing is decided there.
		return planData.ensureExists(planUid);
	}

	@Override
	public void planDataRemove(PlanUid planUid) {
		planData.remove(planUid);
	}

	@Override
	public void destinationDataPutRemoteArchiveSize(DestinationGuid destGuid, long archiveSizeInBytes) {
		// The table's result is not returned, so a failed write is invisible to the caller.
		destinationData.putArchiveSize(destGuid, archiveSizeInBytes);
	}

	@Override
	public LocalStorageResult<Long> destinationDataGetRemoteArchiveSize(DestinationGuid destGuid) {
		return destinationData.getArchiveSize(destGuid);
	}

	@Override
	public LocalStorageResult<OutOfSpaceStats> destinationDataGetOutOfSpaceStats(DestinationGuid destGuid) {
		return destinationData.getOutOfSpaceStats(destGuid);
	}

	@Override
	public boolean destinationDataPutOutOfSpaceStats(DestinationGuid destGuid, OutOfSpaceStats outOfSpaceStats) {
		return destinationData.putOutOfSpaceStats(destGuid, outOfSpaceStats);
	}

	@Override
	public void destinationDataRemove(DestinationGuid destGuid) {
		// Returns nothing, so the caller cannot tell whether a record was removed.
		destinationData.remove(destGuid);
	}

	@Override
	public void destinationDataEnsureExists(DestinationGuid destGuid) {
		destinationData.ensureExists(destGuid);
	}

	@Override
	public void backupSessionDataToggleQueueState(BackupSessionId backupSessionId) {
		// Forwards to flipOrFlushQueues; which of the two happens is decided inside the queue.
		fileActivityQueue.flipOrFlushQueues(backupSessionId);
	}

	@Override
	public boolean backupSessionDataEnsureExists(BackupSessionId backupSessionId) {
		return backupSessionData.ensureExists(backupSessionId);
	}

	@Override
	public LocalStorageResult<SessionStats> backupSessionDataGetBackupSessionStats(BackupSessionId backupSessionId) {
		return backupSessionData.getBackupSessionStats(backupSessionId);
	}

	@Override
	public boolean backupSessionDataPutBackupSessionStats(SessionStats backupSessionStats) {
		return backupSessionData.putBackupSessionStats(backupSessionStats);
	}

	@Override
	public boolean backupSessionDataPutValidationState(BackupSessionId backupSessionId,
	                                                         V3LocalStorage.BackupSessionDataRecord.ValidationState state) {
		return backupSessionData.putValidationState(backupSessionId, state);
	}

	@Override
	public LocalStorageResult<V3LocalStorage.BackupSessionDataRecord.ValidationState> backupSessionDataGetValidationState(BackupSessionId backupSessionId) {
		return backupSessionData.getValidationState(backupSessionId);
	}

	@Override
	public boolean backupSessionDataPutRecoverySentBlockPageToken(BackupSessionId backupSessionId,
	                                                              long sentBlockPageToken) {
		return backupSessionData.putRecoverySentBlockPageToken(backupSessionId, sentBlockPageToken);
	}

	@Override
	public LocalStorageResult<Long> backupSessionGetRecoverySentBlockPageToken(BackupSessionId backupSessionId) {
		return backupSessionData.getRecoverySentBlockPageToken(backupSessionId);
	}

	@Override
	public boolean backupSessionDataPutRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId,
	                                                                 ByteString latestFileIdPageToken) {
		return backupSessionData.putRecoveryLatestFileIdPageToken(backupSessionId, latestFileIdPageToken);
	}

	@Override
	public LocalStorageResult<ByteString> backupSessionGetRecoveryLatestFileIdPageToken(BackupSessionId backupSessionId) {
		return backupSessionData.getRecoveryLatestFileIdPageToken(backupSessionId);
	}

	@Override
	public LocalStorageResult<DataSyncUid> backupSessionDataGetDataSyncUid(BackupSessionId backupSessionId) {
		return backupSessionData.getDataSyncUid(backupSessionId);
	}

	@Override
	public boolean backupSessionDataPutDataSyncUid(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		return backupSessionData.putDataSyncUid(backupSessionId, dataSyncUid);
	}

	@Override
	public LocalStorageResult<Boolean> backupSessionDataGetShouldCheckForExcludedFiles(BackupSessionId backupSessionId) {
		return backupSessionData.getShouldCheckForExcludedFiles(backupSessionId);
	}

	@Override
	public boolean backupSessionDataPutShouldCheckForExcludedFiles(BackupSessionId backupSessionId,
	                                                               boolean shouldCheckForExcludedFiles) {
		return backupSessionData.putShouldCheckForExcludedFiles(backupSessionId, shouldCheckForExcludedFiles);
	}

	@Override
	public boolean fileActivityQueueEnqueue(FileActivityEvent event, BackupSessionId backupSessionId) {
		// Events go to the session's current queue; fileActivityQueueEnqueueForFuture below uses
		// the separate future queue.
		return fileActivityQueue.enqueueFileEvent(event, backupSessionId);
	}

	@Override
	public boolean fileActivityQueueEnqueueForFuture(FileActivityEvent event, BackupSessionId backupSessionId) {
		return fileActivityQueue.enqueueFileEventForFuture(event, backupSessionId);
	}

	@Override
	public boolean fileActivityQueueRemove(BackupSessionId backupSessionId, FileActivityEvent event, long observedLastMod) {
		// The observed last-modified time is passed on so the queue can judge whether the event it
		// holds is the one the caller saw.
		return fileActivityQueue.removeEvent(backupSessionId, event, observedLastMod);
	}

	@Override
	public boolean fileActivityQueueRemoveFromFuture(BackupSessionId backupSessionId, FileActivityEvent event) {
		return fileActivityQueue.removeEventFromFuture(backupSessionId, event);
	}

	@Override
	public LocalStorageResult<FileActivityEvent> fileActivityQueuePeekFirst(BackupSessionId backupSessionId) {
		return fileActivityQueue.peekFirstFileEvent(backupSessionId);
	}

	@Override
	public LocalStorageResult<FileActivityEvent> fileActivityQueuePeekNext(
			BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator iter) {
		// Advances the iterator obtained from fileActivityQueueGetIterator for the same session.
		return fileActivityQueue.peekNextFileEvent(iter);
	}

	@Override
	public BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator fileActivityQueueGetIterator(BackupSessionId backupSessionId) throws IOException {
		// Unlike the other queue methods, failures here surface as IOException rather than through
		// a result object.
		return fileActivityQueue.getIterator(backupSessionId);
	}

	@Override
	public LocalStorageResult<Long> fileActivityQueueGetCombinedQueueSize(BackupSessionId backupSessionId) {
		// Combined size counts both queues, while fileActivityQueueGetCurrentQueueSize below
		// counts only the current one.
		return fileActivityQueue.getCombinedQueueSize(backupSessionId);
	}

	@Override
	public LocalStorageResult<Long> fileActivityQueueGetCurrentQueueSize(BackupSessionId backupSessionId) {
		return fileActivityQueue.getCurrentQueueSize(backupSessionId);
	}

	@Override
	public LocalStorageResult<FileActivityEvent> fileActivityQueueFindEventInCurrentQueue(BackupSessionId backupSessionId, String path) {
		// Looks the path up only in the current queue; fileActivityQueueFindEventInFutureQueue
		// searches the other one.
		return fileActivityQueue.findEventInCurrentQueue(backupSessionId, path);
	}

	@Override
	public LocalStorageResult<FileActivityEvent> fileActivityQueueFindEventInFutureQueue(BackupSessionId backupSessionId, String path) {
		return fileActivityQueue.findEventInFutureQueue(backupSessionId, path);
	}

	@Override
	public boolean fileActivityFlushQueue(BackupSessionId backupSessionId) {
		// Clears both queues of the session but leaves its file chain, in-flight work and session
		// record, unlike backupSessionRemove.
		return fileActivityQueue.clearQueues(backupSessionId);
	}

	@Override
	public LocalStorageResult<String> scanPeekPathTodo() {
		// The scan to-do queue methods take no session or plan key, so they all act on one shared
		// queue.
		return scanTodoQueue.scanPeekPathTodo();
	}

	@Override
	public void scanAddPathTodo(String path) {
		scanTodoQueue.scanAddPathTodo(path);
	}

	@Override
	public void scanRemovePathTodo(String path) {
		scanTodoQueue.scanRemovePathTodo(path);
	}

	@Override
	public void scanClearPathTodo() {
		scanTodoQueue.scanClearPathTodo();
	}

	@Override
	public void dump(File targetDir, Archive42File.DumpLevel dumpLevel) throws IOException {
		// The queue is dumped separately from the storage; if the storage dump throws IOException
		// the queue dump is skipped.
		this.localStorage.dump(targetDir, dumpLevel);
		this.fileActivityQueue.dump(targetDir, dumpLevel);
	}

	@Override
	public JsonElement getDiagnostics() {
		final JsonObject diagObj = new JsonObject();
		// Derives the path again from agentPaths and fileUtilityService, the same way the injected
		// constructor does, instead of reading it from the storage object.
		diagObj.addProperty("DbPath", LevelDbLocalStorage.getLevelDbFilePath(agentPaths, fileUtilityService));
		return diagObj;
	}
}
