package com.renrilin.engine.v3.datasession.backup.validation;

import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.DataDecryptor;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.protos.shared.v3.ValidationMessages.LatestFileVersionsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SentBlockChecksumsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.renrilin.protos.shared.v3.ValidationStructure.RecoveryFileVersionInfo;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Stopwatch;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

/**
 * Performs V3 recovery:
 * <p>
 * 1.) Stores the checksums of the blocks the server reports as sent.
 * <p>
 * 2.) Gets a list of the latest file versions from the server.
 * <p>
 * 3.) Compares last modified time, length and file type for each file version on the server with those known locally and
 * tags the local entry with the DataSyncUid if unchanged, otherwise enqueues a file activity event.
 */
public class RecoveryHandler {

	/**
	 * Zero means "no block page to resume". Storing it clears the block resume state, and a stored
	 * token equal to it counts as a fresh start.
	 */
	public static final long FIRST_BLOCKS_PAGE_TOKEN = 0;
	/**
	 * The empty ByteString does the same for the file-versions pass. Storing it clears the file
	 * resume state.
	 */
	public static final ByteString FIRST_VERSIONS_PAGE_TOKEN = ByteString.EMPTY;

	private final Logger log;

	private final ILocalStorageService localStorage;
	private final RemotePeer peer;
	private final BackupSession backupSession;
	private final PlanArchiveSpec planArchiveSpec;
	private final DataDecryptor dataDecryptor;
	private final ValidationMessenger messenger;

	protected FileUtilityService fileUtilityService = new FileUtilityService();

	/**
	 * Both times are copied from the server state at construction. mayResumeRecovery compares them
	 * to decide whether stored page tokens may be reused.
	 */
	private final long lastRecoveryStartTime;
	private final long lastArchiveDirtyTime;

	@Nullable private final PathSelectionRules pathSelectionRules;

	// these counters log the number of things recovery handled for a single run.
	private long numBlockPages;
	private long numBlocks;
	private long numFilePages;
	private long numFiles;

	public RecoveryHandler(BackupSession backupSession, ILocalStorageService localStorage, PlanArchiveSpec planArchiveSpec,
		RemotePeer peer, ValidationMessenger messenger, ServerValidationState serverValidationState,
		@Nullable PathSelectionRules psr) {
		this(backupSession, localStorage, planArchiveSpec, peer, messenger, serverValidationState, new DataDecryptor(), psr);
	}

	/***
	 * Allows supplying the DataDecryptor.
	 */
	RecoveryHandler(BackupSession backupSession, ILocalStorageService localStorage, PlanArchiveSpec planArchiveSpec,
		RemotePeer peer, ValidationMessenger messenger, ServerValidationState serverValidationState, DataDecryptor dataDecryptor,
		@Nullable PathSelectionRules psr) {
		this.log = LoggerFactory.getLogger(RecoveryHandler.class, "V3E::" + backupSession.getId().toString() + " ");

		this.localStorage = localStorage;
		this.peer = peer;
		this.backupSession = backupSession;
		this.planArchiveSpec = planArchiveSpec;
		this.messenger = messenger;
		this.dataDecryptor = dataDecryptor;
		this.lastRecoveryStartTime = serverValidationState.lastRecoveryStartTime;
		this.lastArchiveDirtyTime = serverValidationState.lastArchiveDirtyTime;
		this.pathSelectionRules = psr;
	}

	/**
	 * Runs the block pass, unless resuming in the file pass, then the file-versions pass, and
	 * returns the first error met. Counters restart each run, so the COMPLETE line covers only
	 * this run, not pages handled by an earlier interrupted run.
	 */
	ValidationResult recover() {

		log.info("RECOVERY::STARTING, lastRecoveryStartTime={}, lastArchiveDirtyTime={}, mayResumeRecovery={}",
			lastRecoveryStartTime, lastArchiveDirtyTime, mayResumeRecovery());
		this.numBlockPages = 0;
		this.numBlocks = 0;
		this.numFilePages = 0;
		this.numFiles = 0;

		RecoveryStartState startState = getRecoveryStartState();

		if (startState.isIoError()) {
			return ValidationResult.error(ValidationError.IO_ERROR);
		}

		// A fresh start gets a new DataSyncUid. A resumed run keeps the old one, so rows tagged
		// before the interruption carry the same value this run tags with.
		if (!startState.isResuming() && !backupSession.resetDataSyncUid()) {
			log.warn("RECOVERY::Unable to update DataSyncUid");
			return ValidationResult.error(ValidationError.IO_ERROR);
		}

		// Get and store all the block checksums sent by the server.
		if (startState.startWithBlocks()) {
			ValidationResult sbcResult = getSentBlockChecksums(startState.getBlockPage());
			if (sbcResult.isError()) {
				log.warn("RECOVERY::Failed getting sent blocks checksums.");
				return sbcResult;
			}
		}

		// Get the latest file versions, tag or enqueue each known local file,
		// then check the local file view for deleted entries.
		DataSyncUid dataSyncUid = backupSession.getDataSyncUid();
		// The DataSyncUid is read after the possible reset above, so the file pass tags with the
		// current value.
		ValidationResult latestFileVersionsResult = getLatestFileVersions(dataSyncUid, startState.getFilePage());
		if (latestFileVersionsResult.isError()) {
			log.warn("RECOVERY::Failed getting latest file versions.");
			return latestFileVersionsResult;
		}

		/*
		 * Logged after success for overall tracking
		 */
		log.info("RECOVERY::COMPLETE, numBlockPages={}, numBlocks={}, numFilePages={}, numFiles={}, dataSyncUid={}",
			numBlockPages, numBlocks, numFilePages, numFiles, dataSyncUid);
		return ValidationResult.noError();
	}

	/**
	 * Pages through the server's sent-block checksums from the given token and stores each one in
	 * the block view. The next page's token is persisted after each page. If a run stops after
	 * handling a page but before storing that token, the page is handled again on resume.
	 */
	private ValidationResult getSentBlockChecksums(long firstSentBlocksPageToken) {

		log.info("RECOVERY::Getting Sent Block Checksums.");

		Stopwatch sw = new Stopwatch();
		long pageCount = 0;
		long duration = 0;
		long pageToken = firstSentBlocksPageToken;
		SentBlockChecksumsResponseMessage response;

		/*
		 * Get, handle and update tokens until the server reports no more pages.
		 */
		do {
			response = messenger.sendSentBlockChecksumsRequest(backupSession.getId(), pageToken, peer);

			ValidationResult result = handleSentBlockChecksumsResponseMessage(response);
			if (result.isError()) {
				return result;
			}

			/*
			 * After a page is handled, the "next" page token is stored so a later run can resume from there. Page tokens for
			 * already processed pages are never stored.
			 */
			if (!response.getComplete()) {
				if (!localStorage.backupSessionDataPutRecoverySentBlockPageToken(backupSession.getId(),
					response.getNextPageToken())) {
					log.warn("RECOVERY::Unable to store block resume state.");
					return ValidationResult.error(ValidationError.IO_ERROR);
				}

				pageToken = response.getNextPageToken();

				duration += sw.reset();
				pageCount++;

				// Progress is logged once the summed stopwatch intervals pass 15_000, and then the
				// sum restarts. The final, complete page is not timed.
				if (duration > 15_000) {
					duration = 0;
					log.info("RECOVERY:: {} pages of block checksums processed", pageCount);
				}
			}

		} while (!response.getComplete());

		// On complete, clear the block resume token.
		if (!localStorage.backupSessionDataPutRecoverySentBlockPageToken(backupSession.getId(), FIRST_BLOCKS_PAGE_TOKEN)) {
			log.warn("RECOVERY::Unable to clear block resume state.");
			return ValidationResult.error(ValidationError.IO_ERROR);
		}

		return ValidationResult.noError();
	}

	/**
	 * A null response is a messaging error. Counters are bumped before the inserts, so a page that
	 * fails partway is still counted.
	 */
	private ValidationResult handleSentBlockChecksumsResponseMessage(SentBlockChecksumsResponseMessage response) {

		if (response == null) {
			return ValidationResult.error(ValidationError.MESSAGING_ERROR);
		}

		// Update counters
		this.numBlockPages++;
		this.numBlocks += response.getBlockChecksumsCount();

		for (MinimalBlockInfo blockInfo : response.getBlockChecksumsList()) {
			MD5Value blockChecksum = new MD5Value(blockInfo.getSrcBlockChecksum().toByteArray());
			log.trace("RECOVERY::blockDataChecksum={}", blockChecksum.asHex());
			if (!localStorage.blockViewInsert(backupSession.getId(), blockChecksum)) {
				return ValidationResult.error(ValidationError.IO_ERROR);
			}
		}

		return ValidationResult.noError();
	}

	/**
	 * Pages through the latest file versions, then scans the local file view for deletes.
	 * possibleUnsetDeletes only collects paths from pages handled in this run, so on resume the
	 * delete scan also examines paths from earlier pages.
	 */
	private ValidationResult getLatestFileVersions(DataSyncUid dataSyncUid, ByteString firstVersionsPageToken) {

		log.info("RECOVERY::Getting Latest File Versions.");

		Set<String> possibleUnsetDeletes = Sets.newHashSet();

		Stopwatch sw = new Stopwatch();
		long pageCount = 0;
		long duration = 0;
		ByteString pageToken = firstVersionsPageToken;
		LatestFileVersionsResponseMessage response;

		/*
		 * Get, handle and update tokens until the server reports no more pages.
		 */
		do {
			response = messenger.sendLatestFileVersionsRequestMessage(backupSession.getId(), pageToken, peer);

			ValidationResult result = handleLatestFileVersionsResponseMessage(response, possibleUnsetDeletes, dataSyncUid);
			if (result.isError()) {
				return result;
			}

			/*
			 * After a page is handled, the "next" page token is stored so a later run can resume from there. Page tokens for
			 * already processed pages are never stored.
			 */
			if (!response.getComplete()) {
				if (!localStorage.backupSessionDataPutRecoveryLatestFileIdPageToken(backupSession.getId(),
					response.getNextPageToken())) {
					log.warn("RECOVERY::Unable to store file resume state.");
					return ValidationResult.error(ValidationError.IO_ERROR);
				}

				pageToken = response.getNextPageToken();

				duration += sw.reset();
				pageCount++;

				if (duration > 15_000) {
					duration = 0;
					log.info("RECOVERY:: {} pages of file versions processed", pageCount);
				}
			}

		} while (!response.getComplete());

		// This token is cleared before the delete scan. If the scan then fails, no file token is
		// left and the next run starts from the block pass.
		if (!localStorage.backupSessionDataPutRecoveryLatestFileIdPageToken(backupSession.getId(),
			FIRST_VERSIONS_PAGE_TOKEN)) {
			log.warn("RECOVERY::Unable to clear file resume state.");
			return ValidationResult.error(ValidationError.IO_ERROR);
		}

		return checkForLocalDeletes(possibleUnsetDeletes, dataSyncUid);
	}

	/**
	 * Handles one page. Versions whose path cannot be decrypted, and paths with no local record,
	 * are skipped; every other path is tagged or enqueued. numFiles counts every version in the
	 * page, skipped ones included.
	 */
	private ValidationResult handleLatestFileVersionsResponseMessage(LatestFileVersionsResponseMessage response,
		Set<String> possibleUnsetDeletes, DataSyncUid dataSyncUid) {

		if (response == null) {
			return ValidationResult.error(ValidationError.MESSAGING_ERROR);
		}

		// Update counters
		this.numFilePages++;
		this.numFiles += response.getFileVersionsCount();

		HexFormat hex = HexFormat.of();

		for (RecoveryFileVersionInfo fileVersionInfo : response.getFileVersionsList()) {

			Optional<String> maybeFilePath = dataDecryptor.decryptFilePath(fileVersionInfo.getEncryptedPath().toByteArray(),
				planArchiveSpec);
			if (maybeFilePath.isEmpty()) {
				ByteString fileId = fileVersionInfo.getFileId();
				String fileIdHex = hex.formatHex(fileId.toByteArray());
				log.info("RECOVERY::unable to decrypt path, fileId={}", fileIdHex);
				continue;
			}
			//making and comparing file objects requires we have a common path string format. So the redundant use of File objects
			//assures a common path format for purposes of data sync.
			String filePath = fileUtilityService.newFile(maybeFilePath.get()).getAbsolutePath();


			ReentrantLock lock = localStorage.getLock();

			log.debug("RECOVERY::processing file version from storage node, filePath={}", filePath);

			// The lock is taken and released for each file version.
			lock.lock();
			LocalFile localFile;
			ValidationResult udsuResult;
			// Both the early return and the continue for a missing record leave through finally,
			// so the lock is always released.
			try {
				LocalStorageResult<LocalFile> localStorageResult = localStorage.localFileViewGet(filePath);
				if (localStorageResult.isError()) {
					return ValidationResult.error(ValidationError.IO_ERROR);
				}
				localFile = localStorageResult.get();

				if (localFile == null) {
					// No local record for this path; nothing to update.
					continue;
				}

				// Either tag the local file view row with the DataSyncUid or enqueue a file activity event for it.
				udsuResult = updateDataSyncUid(filePath, fileVersionInfo, localFile, dataSyncUid);
			} finally {
				lock.unlock();
			}
			if (udsuResult.isError()) {
				return ValidationResult.error(ValidationError.IO_ERROR);
			}

			// Remember files and dirs that are tagged as deleted so the local delete pass skips them.
			if (localFile.isDeletedEvent()) {
				// The path is added whether the row was tagged or enqueued. Either way the delete
				// scan skips it.
				possibleUnsetDeletes.add(filePath);
			}
		}
		return ValidationResult.noError();
	}

	/**
	 * Tags the row when the server's last modified time, length and file type all equal the local
	 * record. Also tags it as excluded when the server version is pruned and the path is now
	 * excluded, so a row can get both tags. A file activity event is enqueued only for a row with
	 * neither tag.
	 */
	ValidationResult updateDataSyncUid(String filePath, RecoveryFileVersionInfo fileVersionInfo, LocalFile localFile,
		DataSyncUid dataSyncUid) {

		BackupSessionId backupSessionId = backupSession.getId();

		// Files whose server version matches the local record are session tagged.
		boolean isSessionTagged = false;

		// Files tagged excluded will be tagged but not enqueued.
		boolean isExcludeTagged = false;

		// Last modified, length and file type all match: tag the row.
		if (fileVersionInfo.getSourceLastMod() == localFile.getLastModified()
			&& fileVersionInfo.getSourceLength() == localFile.getLength()
			&& fileVersionInfo.getSourceFileType().equals(localFile.getFileType().toString())) {

			if (!localStorage.localFileViewAddSessionTag(filePath, backupSessionId, dataSyncUid)) {
				log.warn("Unable to update LFV tag for file={}. backupSessionId={}, dataSyncId={}", filePath, backupSessionId,
					dataSyncUid);
				return ValidationResult.error(ValidationError.IO_ERROR);
			}
			log.trace("Updated LFV tag for file={}. backupSessionId={}, new dataSyncId={}", filePath, backupSessionId,
				dataSyncUid);
			isSessionTagged = true;
		}

		// Pruned versions of paths that are now excluded get an exclusion tag.
		if (fileVersionInfo.hasPruned() && fileVersionInfo.getPruned()) {
			boolean isDir = FileType.DIR.equals(localFile.getFileType());
			// Every exclusion check here passes true. With null pathSelectionRules, nothing is
			// exclude tagged.
			final boolean isHosted = true;

			if (pathSelectionRules != null && pathSelectionRules.isExcluded(
				new PathV3(filePath, backupSessionId.getPlanUid(), isDir, isHosted), true)) {
				if (!localStorage.localFileViewAddSessionExcludeTag(filePath, backupSessionId, dataSyncUid)) {
					log.warn("Unable to update LFV exclusion tag for file={}. backupSessionId={} dataSyncId={}", filePath,
						backupSessionId, dataSyncUid);
					return ValidationResult.error(ValidationError.IO_ERROR);
				}

				log.trace("Updated LFV exclusion tag for file={}. backupSessionId={}, new dataSyncId={}", filePath, backupSessionId,
					dataSyncUid);
				isExcludeTagged = true;
			}
		}

		if (!isSessionTagged && !isExcludeTagged) {
			FileActivityEvent event = new FileActivityEvent(filePath, localFile);
			if (!backupSession.enqueueImmediate(event)) {
				log.warn("Unable to enqueue file activity event for backupSessionId={}, path={}, event={}",
					backupSession.getId(), filePath, event);
				return ValidationResult.error(ValidationError.IO_ERROR);
			} else {
				log.debug("Enqueuing file activity event for backupSessionId={}, path={}, event={}", backupSession.getId(), filePath,
					event);
			}
		}
		return ValidationResult.noError();
	}

	private boolean isDeleted(LocalFile localFile, String filePath) {
		// A deleted event only counts if the file is really gone from disk.
		return localFile.isDeletedEvent() && !fileUtilityService.fileActuallyExists(fileUtilityService.newFile(filePath));
	}

	/**
	 * A single scan of the local file view that session tags entries marked "deleted" which are really absent from disk,
	 * skipping paths already handled from the latest file versions. Entries that fail with an IllegalArgumentException are
	 * removed.
	 *
	 * @param possibleUnsetDeletes paths marked deleted that were seen in the latest file versions
	 * @param dataSyncUid          dsu to tag with
	 * @return result
	 */
	private ValidationResult checkForLocalDeletes(Set<String> possibleUnsetDeletes, DataSyncUid dataSyncUid) {

		// Each entry is read and tagged under the storage lock, which is taken and released once
		// per entry.
		try (ILocalFilePathIterator iterator = localStorage.localFileViewGetPathIterator(null)) {
			ReentrantLock lock = localStorage.getLock();
			iterator.seekToStart();
			while (iterator.valid()) {
				// If getPath throws, this value stays "Unknown", and that is what the catch logs
				// and passes to remove.
				String filePath = "Unknown";
				lock.lock();
				try {
					filePath = iterator.getPath();

					LocalFile localFile = iterator.getRecordForPath();

					if (!possibleUnsetDeletes.contains(filePath)) {
						// Paths seen in the latest file versions were already tagged or enqueued,
						// so they are skipped here.
						if (isDeleted(localFile, filePath) && !localStorage.localFileViewAddSessionTag(iterator.getPath(),
							backupSession.getId(), dataSyncUid)) {
							return ValidationResult.error(ValidationError.IO_ERROR);
						}
					}
				} catch (IllegalArgumentException e) {
					log.warn("Error while checking for local deletes. path={} (removed)", e, filePath);
					localStorage.localFileViewRemove(filePath);
				} finally {
					// Advancing in finally moves the scan past an entry that threw. The lock is
					// released only after the advance.
					iterator.next();
					lock.unlock();
				}
			}
		} catch (IOException e) {
			// An IOException from the iterator, including one on close, fails recovery with
			// IO_ERROR.
			log.infoWithDebugStack("RECOVERY::Failed to iterate local file view.", e);
			return ValidationResult.error(ValidationError.IO_ERROR);
		}

		return ValidationResult.noError();
	}

	/**
	 * Determines the start state. If resumable, reads the resume tokens. If not resumable, resets the resume tokens.
	 *
	 * @return recovery start state holder
	 */
	RecoveryStartState getRecoveryStartState() {

		// Stored tokens are discarded when the archive was dirtied after recovery last started.
		// Recovery then begins at the first block page with a new DataSyncUid.
		if (!mayResumeRecovery()) {
			if (!resetRecoveryStartState()) {
				return RecoveryStartState.withIoError();
			}

			return RecoveryStartState.withBlockStartState(FIRST_BLOCKS_PAGE_TOKEN);
		}

		LocalStorageResult<Long> blockResult = localStorage.backupSessionGetRecoverySentBlockPageToken(backupSession.getId());

		if (blockResult.isError()) {
			log.warn("RECOVERY:Unable to retrieve block token.");
			return RecoveryStartState.withIoError();
		}

		// A missing token reads as the first page.
		long blockPage = blockResult.isPresent() ? blockResult.get() : FIRST_BLOCKS_PAGE_TOKEN;
		boolean resumeBlock = blockPage != FIRST_BLOCKS_PAGE_TOKEN;

		LocalStorageResult<ByteString> fileResult = localStorage.backupSessionGetRecoveryLatestFileIdPageToken(
			backupSession.getId());

		if (fileResult.isError()) {
			log.warn("RECOVERY:Unable to retrieve page token.");
			return RecoveryStartState.withIoError();
		}

		ByteString filePage = fileResult.isPresent() ? fileResult.get() : FIRST_VERSIONS_PAGE_TOKEN;
		boolean resumeFile = !filePage.equals(FIRST_VERSIONS_PAGE_TOKEN);

		if (resumeBlock && resumeFile) {

			// both tokens set is inconsistent; start over
			log.warn("RECOVERY::Found both block and version tokens; clearing resume state and starting over.");

			if (!resetRecoveryStartState()) {
				return RecoveryStartState.withIoError();
			}

			return RecoveryStartState.withBlockStartState(FIRST_BLOCKS_PAGE_TOKEN);

		} else if (resumeFile) {

			// a file token means the block part already completed
			HexFormat hex = HexFormat.of();
			log.info("RECOVERY::Resuming recovery with files page token {}", hex.formatHex(filePage.toByteArray()));
			return RecoveryStartState.withFileStartState(filePage);

		} else {
			if (resumeBlock) {
				log.info("RECOVERY::Resuming recovery with blocks page token {}", blockPage);
			}
			// This branch covers both a stored block token and no token at all. With no token,
			// isResuming is false and recover resets the DataSyncUid.
			return RecoveryStartState.withBlockStartState(blockPage);
		}
	}

	/**
	 * Set each recovery start token to the value that signals a fresh start on that part of recovery.
	 *
	 * @return true on success, false otherwise
	 */
	private boolean resetRecoveryStartState() {

		if (!localStorage.backupSessionDataPutRecoverySentBlockPageToken(backupSession.getId(), FIRST_BLOCKS_PAGE_TOKEN)) {
			log.warn("RECOVERY:Unable to clear block resume state.");
			return false;
		}

		if (!localStorage.backupSessionDataPutRecoveryLatestFileIdPageToken(backupSession.getId(),
			FIRST_VERSIONS_PAGE_TOKEN)) {
			log.warn("RECOVERY::Unable to clear file resume state.");
			return false;
		}

		return true;
	}

	private boolean mayResumeRecovery() {
		// Resuming is only allowed if the archive has not been dirtied since recovery last started.
		return lastArchiveDirtyTime <= lastRecoveryStartTime;
	}

	/**
	 * Holds where recovery begins: BLOCKS with a block token, FILES with a file token, or
	 * IO_ERROR. Only the chosen pass's token is meaningful. The other token is its first-page
	 * value, or -1 and null for IO_ERROR.
	 */
	static class RecoveryStartState {

		enum StartRequestType {
			BLOCKS,
			FILES,
			IO_ERROR,
		}

		private final StartRequestType type;
		private final long blockPage;
		private final ByteString filePage;

		private RecoveryStartState(StartRequestType type, long blockPage, ByteString filePage) {
			this.type = type;
			this.blockPage = blockPage;
			this.filePage = filePage;
		}

		static RecoveryStartState withFileStartState(ByteString filePage) {
			return new RecoveryStartState(StartRequestType.FILES, FIRST_BLOCKS_PAGE_TOKEN, filePage);
		}

		static RecoveryStartState withBlockStartState(long blockPage) {
			return new RecoveryStartState(StartRequestType.BLOCKS, blockPage, FIRST_VERSIONS_PAGE_TOKEN);
		}

		static RecoveryStartState withIoError() {
			return new RecoveryStartState(StartRequestType.IO_ERROR, -1, null);
		}

		boolean isIoError() {
			return this.type == StartRequestType.IO_ERROR;
		}

		boolean startWithFiles() {
			return this.type == StartRequestType.FILES;
		}

		boolean startWithBlocks() {
			return this.type == StartRequestType.BLOCKS;
		}

		long getBlockPage() {
			return this.blockPage;
		}

		ByteString getFilePage() {
			return this.filePage;
		}

		/**
		 * IO_ERROR never counts as resuming, and a BLOCKS state at the first page is a fresh
		 * start.
		 */
		boolean isResuming() {
			if (startWithBlocks()) {
				return this.blockPage != FIRST_BLOCKS_PAGE_TOKEN;
			} else if (startWithFiles()) {
				return !this.getFilePage().equals(FIRST_VERSIONS_PAGE_TOKEN);
			} else {
				return false;
			}
		}
	}
}
