package com.renrilin.engine.v3.datasession.backup.validation;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Runs post-backup clean-up for a session. Excluding items deleted at the destination is currently
 * the only task.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionPostValidationService extends AbstractIdleService implements IAuthorizedService {
	private static final Logger log = LoggerFactory.getLogger(BackupSessionPostValidationService.class, "V3E::");

	private final IPlanNetworkService planNetwork;
	private final ILocalStorageService localStorage;
	private final ValidationJobFactory jobFactory;
	private final V3EngineSettingsService settingsService;

	@Inject
	public BackupSessionPostValidationService(final ILocalStorageService localStorage,
											  final IPlanArchiveSpecProvider planArchiveSpecProvider,
											  final IPlanNetworkService planNetwork,
										      final V3EngineSettingsService settingsService) {
		this(localStorage, planNetwork, new ValidationMessenger(), new ValidationJobFactory(planArchiveSpecProvider), settingsService);
	}

	BackupSessionPostValidationService(final ILocalStorageService localStorage,
									   final IPlanNetworkService planNetwork,
									   final ValidationMessenger messenger,
									   final ValidationJobFactory jobFactory,
									   final V3EngineSettingsService settingsService) {
		this.localStorage = localStorage;
		this.planNetwork = planNetwork;
		this.jobFactory = jobFactory;
		// The factory must hold the messenger before it builds any processor.
		this.jobFactory.setMessenger(messenger);
		this.settingsService = settingsService;
	}

	@Override
	protected void startUp() throws Exception {
		log.debug("STARTING");
		Stopwatch sw = Stopwatch.createStarted();

		long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
		log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
		// Startup waits up to the configured time for local storage and fails if storage is not
		// running by then.
		localStorage.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
		// Registered only after storage is running.
		localStorage.addDependentService(this);

		log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
	}

	@Override
	protected void shutDown() throws Exception {
		log.debug("STOPPING");
		Stopwatch sw = Stopwatch.createStarted();
		// no-op, no connections to be closed or resources to dispose of at this point
		log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
	}

	/**
	 * Runs all post-validation tasks.  These tasks are generally non-critical to the success of a backup
	 * and are effectively a batch clean up of changes that can happen to the archive and the files
	 * within it outside of a visible event.
	 * @param backupSession being post-validated
	 * @return true if validation ran completely without errors, false if there is any interruption or
	 * 		   error in processing
	 */
	public boolean performValidation(BackupSession backupSession) {
		final BackupSessionId backupSessionId = backupSession.getId();

		log.debug("{} Performing post-backup validation tasks", backupSessionId);

		// An empty result from the network service arrives as null.
		final RemotePeer peer = getRemotePeer(backupSessionId);

		if (peer == null) {
			log.warn("{} performValidation failure: RemotePeer not found", backupSessionId);
			// Returns without reading or clearing the check flag, so a later run retries.
			return false;
		}

		boolean result = performExcludeDeletedItems(backupSession, peer);

		if (!result) {
			log.info("{} performValidation failure: Unable to exclude deleted items", backupSessionId);
			return false;
		}

		log.debug("{} Post-backup validation tasks completed successfully", backupSessionId);
		return true;
	}

	/**
	 * Check to see if it  is necessary to request a list of deleted items from the destination endpoint
	 * that can be added to the archive exclusions.
	 * @param backupSession for given activity triggering post processing
	 * @param peer destination that we will request file exclusions from
	 * @return true if processing completes without error, false otherwise
	 */
	boolean performExcludeDeletedItems(final BackupSession backupSession, final RemotePeer peer) {
		final LocalStorageResult<Boolean> storageResult = localStorage.backupSessionDataGetShouldCheckForExcludedFiles(backupSession.getId());

		// On a storage error the flag stays untouched and the task reports failure.
		if (storageResult.isError()) {
			log.warn("Problem retrieving shouldCheckForExcludedFiles flag, backupSessionId={}, error={}",
					backupSession.getId(), storageResult.getErrorCode());
			return Boolean.FALSE;
		}

		// A missing flag is treated as false, meaning nothing to do, which counts as success.
		final boolean shouldRequestDeletedFiles = storageResult.isPresent() && storageResult.get();

		if (!shouldRequestDeletedFiles) {
			log.debug("{} Excludes have not changed, no need to check for deleted files", backupSession.getId());
			return Boolean.TRUE;
		}

		final DeletedItemExcludeProcessor processor;
		try {
			processor = jobFactory.getDeletedItemExcludeProcessor(backupSession, peer, settingsService);
		} catch (InvalidPlanArchiveSpecException e) {
			log.warn("{} Invalid PlanArchiveSpec during validation", backupSession.getId());
			return Boolean.FALSE;
		}
		final ValidationResult result = processor.processDeletedFiles();

		// The flag stays set, so the next validation retries the deleted-file pass.
		if (result.isError()) {
			log.warn("{} Failure while attempting to exclude deleted files, will re-attempt later.  err={}",
					backupSession.getId(),
					result.getError());
			return Boolean.FALSE;
		} else {
			// The flag is cleared only after the deleted-file pass succeeds. If clearing fails,
			// the pass will run again next time even though it already succeeded.
			boolean markResult = localStorage.backupSessionDataPutShouldCheckForExcludedFiles(backupSession.getId(), Boolean.FALSE);
			if (!markResult) {
				log.warn("{} Failed to reset check for excluded files flag", backupSession.getId());
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	@VisibleForTesting
	RemotePeer getRemotePeer(final BackupSessionId backupSessionId) {
		final Optional<RemotePeer> peerContainer = planNetwork.getRemotePeer(backupSessionId.getPlanUid(),
				backupSessionId.getDestinationGuid());
		return peerContainer.orElse(null);
	}
}
