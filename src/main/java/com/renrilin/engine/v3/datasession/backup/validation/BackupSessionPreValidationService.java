package com.renrilin.engine.v3.datasession.backup.validation;

import com.ixlatra.service.ServiceTimeoutConfig.Config;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.AbstractDataSession.Status;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.datasession.backup.validation.ValidationResult.ValidationError;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord.ValidationState;
import com.renrilin.protos.shared.v3.ValidationMessages.CompleteValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.ValidationSyncResponseMessage;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * This service handles backupSession validation as well as pre-operational reconciliation and recovery for the V3
 * Backup engine. It synchronizes several pieces of state with the server and walks the validation state machine.
 * <p>
 * Those tasks are:
 * <li>- Sync the data key properties and secure paths with the server
 * <li>- Reconcile the local FileChain with the server FileChain
 * <li>- Reset the reconciliation state
 * <li>- Process the maint removed items
 * <li>- If a recovery must be performed, then
 * <ul>
 * <li>- Clear the reconciliation state
 * <li>- Invalidate the block view for the backupSession
 * <li>- Flush the file activity queue for the backupSession
 * <li>- Clear the maint removed items
 * <li>- Run the recovery with the server
 * <li>- Re-request a full file system scan for the backupSession's plan.
 * </ul>
 * </li>
 * <li>- Finalize the validation by making sure both client and server think it is validated</li>
 * </p>
 * <p>
 * The validation state is stored in local storage, so validation resumes from the last saved state.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionPreValidationService extends AbstractIdleService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(BackupSessionPreValidationService.class, "V3E::");

    private final IPlanNetworkService planNetwork;
    private final IPlanArchiveSpecProvider planArchiveSpecProvider;
    private final ILocalStorageService localStorage;
    private final DataPipeService dataPipeService;
    private final ValidationMessenger messenger;
    private final ValidationJobFactory jobFactory;
    private final FileActivityService fileActivityService;
    private final V3EngineSettingsService settingsService;

    @Inject
    public BackupSessionPreValidationService(ILocalStorageService localStorage,
                                             IPlanArchiveSpecProvider planArchiveSpecProvider,
                                             IPlanNetworkService planNetwork,
                                             FileActivityService fileActivityService,
                                             DataPipeService dataPipeService,
                                             V3EngineSettingsService settingsService) {
        this(localStorage,
                planArchiveSpecProvider,
                planNetwork,
                new ValidationMessenger(),
                new ValidationJobFactory(planArchiveSpecProvider),
                fileActivityService,
                dataPipeService,
                settingsService);
    }

    @VisibleForTesting
    BackupSessionPreValidationService(ILocalStorageService localStorage,
                                      IPlanArchiveSpecProvider planArchiveSpecProvider,
                                      IPlanNetworkService planNetwork,
                                      ValidationMessenger messenger,
                                      ValidationJobFactory jobFactory,
                                      FileActivityService fileActivityService,
                                      DataPipeService dataPipeService,
                                      V3EngineSettingsService settingsService) {
        this.localStorage = localStorage;
        this.planArchiveSpecProvider = planArchiveSpecProvider;
        this.planNetwork = planNetwork;
        this.messenger = messenger;
        this.jobFactory = jobFactory;
        // Jobs built by the factory send their messages through this same messenger. This must be
        // set before any job is requested, because the public constructor builds the factory
        // without a messenger.
        this.jobFactory.setMessenger(this.messenger);
        this.fileActivityService = fileActivityService;
        this.dataPipeService = dataPipeService;
        this.settingsService = settingsService;
    }

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        long authorizedWaitMs = Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        // This service reads and writes validation state through local storage. It waits, up to
        // the configured wait, for local storage to be running before registering as its
        // dependent.
        localStorage.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        localStorage.addDependentService(this);
        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Perform the entire set of validation tasks and update the BackupSession with the new ValidationState. The return
     * value
     * indicates the current state the validation processing is in.
     *
     * @param backupSession BackupSession data object we are performing validation on.
     * @return Current state of validation
     */
    public ValidationResult performValidation(BackupSession backupSession) {
        // Each step below runs only when the state passed to it matches its own state. Otherwise
        // it returns that state unchanged, so one call can begin at any saved state and move
        // forward. The transitions are: RECONCILE goes to whatever the reconciler returns,
        // FC_CLEAR goes to MAINT_ITEMS, MAINT_ITEMS goes to COMPLETE, RECOVER goes to COMPLETE,
        // and COMPLETE goes to RECONCILE once the server accepts it. Every transition is written
        // to local storage before the next step runs, so a failure part way through resumes from
        // the last stored state on the next call.
        BackupSessionId backupSessionId = backupSession.getId();
        log.debug("Validating BackupSession. backupSessionId={}", backupSessionId);

        // A null peer means the plan network has no peer for this plan and destination. In that
        // case nothing is sent and no state is changed.
        RemotePeer peer = getRemotePeer(backupSessionId);
        if (peer == null) {
            return ValidationResult.error(ValidationError.PEER_MISSING);
        }

        // The data key properties are synced before validation is started on the server, and a
        // failed sync stops the whole run.
        ValidationResult result = syncProperties(backupSessionId, peer);
        if (result.isError()) {
            log.warn("Unable to sync data key properties to server. backupSessionId={}", backupSessionId);
            return result;
        }

        ServerValidationState serverValidationState = startValidation(backupSessionId, peer);
        if (serverValidationState == null) {
            return ValidationResult.error(ValidationError.MESSAGING_ERROR);
        }
        // The archive size is updated as soon as the server reports it, even if a later step in
        // this run fails.
        dataPipeService.updateArchiveSize(backupSessionId, serverValidationState.archiveBytes);

        result = getInitialValidationState(backupSession, serverValidationState);
        if (result.isError()) {
            log.warn("Unable to get initial validation state. backupSessionId={}", backupSessionId);
            return result;
        }

        ValidationState state = result.getState();

        /**
         * If validation is currently complete, meaning we had started backing up this Backup Session and at some
         * point
         * decided to trigger validation again, set the state back to the state that will run reconciliation.
         */
        if (state == ValidationState.COMPLETE) {
            // Within this class, a successful completeValidation stores RECONCILE. A stored
            // COMPLETE therefore means the last CompleteValidationRequest was not acknowledged,
            // and reconciliation runs again before the completion is retried.
            result = setValidationState(backupSession, ValidationState.RECONCILE);
            if (result.isError()) {
                return result;
            }
            state = result.getState();
        }

        // The state returned by the reconciler decides which of the following steps do any work. A
        // session starting in RECOVER skips reconciliation, the state reset and maint item
        // processing.
        result = performReconciliation(backupSession, state, serverValidationState.serverLastFileChainEntry, peer);
        if (result.isError()) {
            log.warn("Failed to successfully complete reconciliation. backupSessionId={}, reason={}", backupSessionId,
                    result.getError());
            return result;
        }

        result = performStateReset(backupSession, result.getState(), peer);
        if (result.isError()) {
            log.warn("Failed to successfullly complete validation state reset. backupSessionId={}, reason={}",
                    backupSessionId, result.getError());
            return result;
        }

        result = performMaintRemovedItemsProcessing(backupSession, result.getState(), peer);
        if (result.isError()) {
            log.warn("Failed to finish processing maint removed items. backupSessionId={}, reason={}", backupSessionId,
                    result.getError());
            return result;
        }

        result = performRecovery(backupSession, result.getState(), peer, serverValidationState);

        if (result.isError()) {
            log.warn("Failed to complete full recovery. backupSessionId={}, reason={}", backupSessionId,
                    result.getError());
            return result;
        }

        result = completeValidation(backupSession, result.getState(), peer);
        if (result.isError()) {
            log.info("Failed to complete backupSession validation. backupSessionId={}", backupSessionId);
        } else {
            log.info("BackupSession validated. backupSessionId={}", backupSessionId);
        }

        return result;
    }

    @VisibleForTesting
    RemotePeer getRemotePeer(BackupSessionId backupSessionId) {
        Optional<RemotePeer> peerContainer = planNetwork.getRemotePeer(backupSessionId.getPlanUid(),
                backupSessionId.getDestinationGuid());
        // Null is used here as the signal for a missing peer, and the caller maps it to
        // PEER_MISSING.
        return peerContainer.orElse(null);
    }

    ValidationResult syncProperties(BackupSessionId backupSessionId, RemotePeer peer) {
        log.debug("Syncing DataKey properties. backupSessionId={}", backupSessionId);
        PlanArchiveSpec planArchiveSpec;
        try {
            planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(backupSessionId.getPlanUid());
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Unable to get PlanArchiveSpec. backupSessionId={}", backupSessionId, e);
            return ValidationResult.error(ValidationError.PLAN_ARCHIVE_SPEC_ERROR);
        }

        SecurityKeyType securityKeyType;
        try {
            securityKeyType = planArchiveSpecProvider.getSecurityKeyType(backupSessionId.getPlanUid());
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Unable to get SecurityKeyType. backupSessionId={}", backupSessionId, e);
            return ValidationResult.error(ValidationError.PLAN_ARCHIVE_SPEC_ERROR);
        }

        ValidationSyncResponseMessage response;
        Optional<SecurePathSet> securePathSet = settingsService.getSecurePaths(backupSessionId.getPlanUid());
        // Without a secure path set, the sync is still sent, only without secure paths, so
        // validation can continue.
        if (securePathSet.isPresent()) {
            response = messenger.sendValidationSyncRequestMessage(backupSessionId, planArchiveSpec, securityKeyType,
                    peer, securePathSet.get());
        } else {
            log.warn(
                    "Could not generate an updated secure path set to send to the server. backupSessionId={}",
                    backupSessionId);
            response = messenger.sendValidationSyncRequestMessage(backupSessionId, planArchiveSpec, securityKeyType,
                    peer);
        }

        // A missing response and a response carrying errors are both reported as MESSAGING_ERROR.
        if (response == null) {
            log.warn("Did not receive response to ValidationSyncResponseMessage. backupSessionId={}", backupSessionId);
            return ValidationResult.error(ValidationError.MESSAGING_ERROR);
        }
        if (response.getErrorCount() > 0) {
            log.warn("Received Error response to ValidationSyncResponseMessage. backupSessionId={},  errors={}",
                    backupSessionId, response.getErrorList());
            return ValidationResult.error(ValidationError.MESSAGING_ERROR);
        }
        log.debug("Received SyncDataKeyPropertiesResponseMessage. backupSessionId={}. {}",
                backupSessionId, response);
        return ValidationResult.noError();
    }

    @VisibleForTesting
    ServerValidationState startValidation(BackupSessionId backupSessionId, RemotePeer peer) {
        log.debug("Sending StartValidationRequestMessage. backupSessionId={}", backupSessionId);

        StartValidationResponseMessage response = messenger.sendStartValidationRequest(backupSessionId, peer);
        if (response == null) {
            log.debug("Did not receieve response to StartValidationRequestMessage. backupSessionId={}",
                    backupSessionId);
            return null;
        }
        log.debug("Received StartValidationResponseMessage. backupSessionId={}. {}", backupSessionId, response);
        // Recovery is forced only when the server sets the flag and the flag is true. An unset
        // flag means no forced recovery.
        boolean shouldRecover = response.hasForceRecovery() && response.getForceRecovery();
        // When the server sends no file chain tail, null is passed on to the reconciler as the
        // server's last entry.
        byte[] serverLastFileChainEntry = response.hasServerFileChainTail()
                ? response.getServerFileChainTail().toByteArray() : null;
        // Protobuf getters return zero for unset fields, so a server that omits these fields
        // reports 0 bytes and times of 0.
        long archiveBytes = response.getArchiveBytes();
        long lastRecoveryStartTime = response.getLastRecoveryStartTime();
        long lastArchiveDirtyTime = response.getLastArchiveDirtyTime();
        return new ServerValidationState(shouldRecover, serverLastFileChainEntry, archiveBytes,
                lastRecoveryStartTime, lastArchiveDirtyTime);
    }

    /**
     * Reconcile the client side FileChain with the server side FileChain. This method may update the validation state
     * of the backupSession depending on the result of the reconciliation.
     */
    private ValidationResult performReconciliation(BackupSession backupSession,
                                                   ValidationState state,
                                                   byte[] serverLastFileChainEntry,
                                                   RemotePeer peer) {
        if (state != ValidationState.RECONCILE) {
            return ValidationResult.of(state);
        }
        FileChainReconciler reconciler = jobFactory.getReconciler(backupSession, localStorage, peer, settingsService);
        ValidationResult result = reconciler.reconcileBackupSession(serverLastFileChainEntry);
        if (result.isError()) {
            return result;
        }
        // The reconciler's result state is stored, so the next call resumes after reconciliation
        // rather than repeating it.
        return setValidationState(backupSession, result.getState());
    }

    /**
     * Clear the local state, recover it with the server and force a full scan of the plan.
     */
    private ValidationResult performRecovery(BackupSession backupSession, ValidationState state, RemotePeer peer,
                                             ServerValidationState serverValidationState) {
        if (state != ValidationState.RECOVER) {
            return ValidationResult.of(state);
        }

        // Local state is cleared before the recovery runs. If clearing fails, the stored state
        // stays RECOVER, so the next call clears everything again.
        ValidationResult clearAllStateResult = clearAllState(backupSession, peer);
        if (clearAllStateResult.isError()) {
            return clearAllStateResult;
        }

        try {
            PlanArchiveSpec planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(backupSession.getPlanUid());
            Optional<PathSelectionRules> maybePathSelectionRules = settingsService.getPathSelectionRulesForPlanUid(
                    backupSession.getPlanUid());

            RecoveryHandler recoveryHandler =
                    jobFactory.getRecoveryHandler(backupSession, localStorage, planArchiveSpec, peer,
                            serverValidationState, maybePathSelectionRules.orElse(null));
            ValidationResult recoveryResult = recoveryHandler.recover();
            if (recoveryResult.isError()) {
                return recoveryResult;
            }

            // COMPLETE is stored before the full scan is requested. If the state cannot be
            // written, no scan is scheduled, and recovery runs again on the next call.
            ValidationResult stateUpdateResult = setValidationState(backupSession, ValidationState.COMPLETE);
            if (stateUpdateResult.isError()) {
                return stateUpdateResult;
            }

            log.info("Recovery Complete: Kicking off scan for planUid={}", backupSession.getId().getPlanUid());
            fileActivityService.rescheduleFullScanImmediately(
                    backupSession.getId().getPlanUid(),
                    Optional.of(true),
                    ScheduledScanReason.BACKUPSESSION_RECOVERY,
                    Optional.empty());

            return stateUpdateResult;
        } catch (InvalidPlanArchiveSpecException e) {
            log.infoWithDebugStack(
                    "Failed to get planArchiveSpec, backupSessionId={}, planArchiveSpecProvider={},  planUid={}",
                    e, backupSession.getId(), planArchiveSpecProvider, backupSession.getId().getPlanUid());
            return ValidationResult.error(ValidationError.PLAN_ARCHIVE_SPEC_ERROR);
        }
    }

    /**
     * Clear all local state for a BackupSession. This involves the reconciliation state, the block view, the file
     * activity queue, the maint removed items and the remaining session stats.
     */
    private ValidationResult clearAllState(BackupSession backupSession, RemotePeer peer) {
        BackupSessionId bsid = backupSession.getId();

        // The steps below run in a fixed order and stop at the first failure, leaving the later
        // steps undone until the next attempt.
        ValidationResult resetResult = resetState(backupSession.getId(), peer);
        if (resetResult.isError()) {
            return resetResult;
        }

        if (!localStorage.blockViewInvalidate(bsid)) {
            return ValidationResult.error(ValidationError.IO_ERROR);
        }

        if (!localStorage.fileActivityFlushQueue(bsid)) {
            return ValidationResult.error(ValidationError.IO_ERROR);
        }

        try {
            MaintRemovedItemsProcessor processor =
                    jobFactory.getMaintRemovedItemsProcessor(backupSession, localStorage, fileActivityService,
                            settingsService.getPathSelectionRulesForPlanUid(bsid.getPlanUid()).orElse(null), peer);
            ValidationResult mrfResult = processor.clearMaintRemovedItems();
            if (mrfResult.isError()) {
                return mrfResult;
            }
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Invalid PlanArchiveSpec during validation. backupSessionId={}", bsid);
            return ValidationResult.error(ValidationError.PLAN_ARCHIVE_SPEC_ERROR);
        }

        // Once the queue is flushed and the state is cleared, no files or bytes are pending. The
        // remaining counts are set to zero and written back to local storage.
        SessionStats stats = backupSession.getSessionStats();
        stats.setNumRemainingFilesToBackup(0);
        stats.setNumRemainingSourceBytes(0L);
        localStorage.backupSessionDataPutBackupSessionStats(stats);

        return ValidationResult.noError();
    }

    /**
     * Reset the reconciliation state. This method may update the validation state of the
     * backupSession depending on if the reset was successful.
     */
    private ValidationResult performStateReset(BackupSession backupSession, ValidationState state, RemotePeer peer) {
        // This step runs only after the reconciler has chosen FC_CLEAR. A successful reset moves
        // the session on to maint item processing.
        if (state != ValidationState.FC_CLEAR) {
            return ValidationResult.of(state);
        }
        ValidationResult result = resetState(backupSession.getId(), peer);
        if (result.isError()) {
            return result;
        }
        return setValidationState(backupSession, ValidationState.MAINT_ITEMS);
    }

    /* This can be called to reset the reconciliation state for a selected backupSession. */
    private ValidationResult resetState(BackupSessionId backupSessionId, RemotePeer peer) {
        ReconciliationStateClearJob stateScrubber = jobFactory.getStateClearJob(backupSessionId, localStorage, peer);
        return stateScrubber.resetReconciliationState();
    }

    /**
     * Process all maint removed items up to a point. This method may update the validation state of the backupSession
     * depending on if the items were successfully processed.
     */
    @VisibleForTesting
    ValidationResult performMaintRemovedItemsProcessing(BackupSession backupSession, ValidationState state,
                                                        RemotePeer peer) {
        if (state != ValidationState.MAINT_ITEMS) {
            return ValidationResult.of(state);
        }

        MaintRemovedItemsProcessor processor;
        try {
            processor = jobFactory.getMaintRemovedItemsProcessor(backupSession, localStorage, fileActivityService,
                    settingsService.getPathSelectionRulesForPlanUid(backupSession.getPlanUid()).orElse(null), peer);
        } catch (InvalidPlanArchiveSpecException e) {
            log.warn("Invalid PlanArchiveSpec during validation. backupSessionId={}", backupSession.getId());
            return ValidationResult.error(ValidationError.PLAN_ARCHIVE_SPEC_ERROR);
        }

        ValidationResult result = processor.processMaintRemovedItems();
        if (result.isError()) {
            return result;
        }
        // Moving to COMPLETE is what makes completeValidation send its request within this same
        // call.
        return setValidationState(backupSession, ValidationState.COMPLETE);
    }

    /**
     * Finalize the validation process by telling the server the result of our validation attempt. This method may
     * update the
     * validation state depending on if the final message was handled by the server.
     */
    @VisibleForTesting
    ValidationResult completeValidation(BackupSession backupSession, ValidationState state, RemotePeer peer) {
        if (state != ValidationState.COMPLETE) {
            return ValidationResult.of(state);
        }

        log.debug("Sending CompleteValidationRequest. backupSessionId={}", backupSession.getId());
        // The local state stays COMPLETE until the server answers without errors. Any failure here
        // leaves COMPLETE stored, which the next call handles by reconciling again.
        CompleteValidationResponseMessage response = messenger.sendCompleteValidationRequest(backupSession.getId(),
                peer);
        if (response == null) {
            log.info("Failed to receive CompleteValidationResponse. backupSessionId={}", backupSession.getId());
            return ValidationResult.error(ValidationError.MESSAGING_ERROR);
        }

        if (response.getErrorCount() > 0) {
            log.info("Received CompleteValidationResponse with errors, backupSessionId={}, errors={}",
                    backupSession.getId(), response.getErrorList());
            return ValidationResult.error(ValidationError.MESSAGING_ERROR);
        }
        log.debug("Received CompleteValidationResponse. backupSessionId={}. {}", backupSession.getId(), response);
        // After a successful completion the stored state is RECONCILE. This is the state the next
        // validation of this session starts from.
        return setValidationState(backupSession, ValidationState.RECONCILE);
    }

    @VisibleForTesting
            /* Get the current state of the validation state machine. This information can come from the
        server telling us it should be in a different state or from the last saved state of our own validation */
    ValidationResult getInitialValidationState(BackupSession backupSession, ServerValidationState serverValidationState) {
        // A forced recovery from the server overrides the saved local state. It is stored
        // immediately, so later calls resume in RECOVER even if the server no longer forces it.
        if (serverValidationState.shouldRecover) {
            log.info("BackupSession recovery forced by server. backupSessionId={}", backupSession.getId());
            return setValidationState(backupSession, ValidationState.RECOVER);
        }

        LocalStorageResult<ValidationState> state =
                localStorage.backupSessionDataGetValidationState(backupSession.getId());
        if (state.isError()) {
            log.warn("Unable to get client validation state from backupSessionData. backupSessionId={}",
                    backupSession.getId());
            return ValidationResult.error(ValidationError.IO_ERROR);
        }
        log.info("BackupSession validation starting in state {}. backupSessionId={}", state.get(),
                backupSession.getId());
        return ValidationResult.of(state.get());
    }

    /**
     * Update the ValidationState of the backupSession. This method also accounts for updating the backupSession
     * statuses depending on which state is being entered or left.
     */
    @VisibleForTesting
    ValidationResult setValidationState(BackupSession backupSession, ValidationState state) {
        // The state is written first. The IN_RECOVERY status is changed only after a successful
        // write, so the status never differs from what is stored.
        boolean success = localStorage.backupSessionDataPutValidationState(backupSession.getId(), state);
        if (!success) {
            return ValidationResult.error(ValidationError.IO_ERROR);
        }

        // IN_RECOVERY is added only when entering RECOVER and is removed when entering any other
        // state. Repeating the same state leaves the statuses unchanged.
        if (state == ValidationState.RECOVER && !backupSession.isInRecovery()) {
            backupSession.addStatus(Status.IN_RECOVERY);
        } else if (state != ValidationState.RECOVER && backupSession.isInRecovery()) {
            backupSession.removeStatus(Status.IN_RECOVERY);
        }

        return ValidationResult.of(state);
    }
}
