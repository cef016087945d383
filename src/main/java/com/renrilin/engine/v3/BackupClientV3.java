/*
 * Represents one source-to-destination backup pairing on the V3 engine as an IBackupClient.
 * Connection, authorization, readiness and using-for-backup state are kept locally, while stats,
 * out-of-space state, plans and session control are reached through client commands run by runCmd.
 * connectToSession attaches a session and registers a message receiver built on this object.
 * disconnectFromSession or closeEntity releases it, and once a disconnect is accepted, reset marks
 * the client not ready and unauthorized. Outgoing messages need both an attached session and a
 * prior authorize call, and restore work is forwarded to a BackupClientRestoreDelegate.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupEntityContext;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.restore.BackupClientRestoreDelegate;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.command.BackupSessionForceRecoveryCmd;
import com.renrilin.engine.v3.command.DumpV3BackupSessionCmd;
import com.renrilin.engine.v3.command.GetBackupSessionCmd;
import com.renrilin.engine.v3.command.GetOutOfSpaceStatsCmd;
import com.renrilin.engine.v3.command.GetPlanUidsByDestinationCmd;
import com.renrilin.engine.v3.command.GetV3EngineStatsCmd;
import com.renrilin.engine.v3.command.NotifyDestinationBackupNotReadyCmd;
import com.renrilin.engine.v3.command.NotifyDestinationBackupReadyCmd;
import com.renrilin.engine.v3.command.PauseBackupsForDestinationCmd;
import com.renrilin.engine.v3.command.PopulateV3ScanStatsCmd;
import com.renrilin.engine.v3.command.ResumeBackupSessionCmd;
import com.renrilin.engine.v3.command.SetOutOfSpaceStatsCmd;
import com.renrilin.engine.v3.command.UpdateDestinationStatsCmd;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.messages.BackupClientMessageReceiverV3;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IInternalRuntimeProvider;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The identity pair is fixed at construction. Session, connect time and authorized are plain
 * fields, copied into locals where they are checked, while authority, readiness and
 * using-for-backup are volatile or atomic.
 */
public class BackupClientV3 implements IBackupClient {
    /**
     * The logger prefix is the same text that getLogPrefix returns.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupClientV3.class, "BCV3::");

    private final BackupManager backupManager;
    private final BackupId backupId;
    /**
     * Null when no session is attached. Readers copy it into a local before checking it, so a
     * concurrent disconnect cannot null it between the check and the call.
     */
    private ISession session;
    /**
     * Milliseconds set on connect and zeroed by reset; toString formats it.
     */
    private long connectTime;
    /**
     * Set only by authorize and cleared by reset. sendMessage and sendRequestMessage refuse to
     * send while it is false.
     */
    private boolean authorized;

    /**
     * Initialized from whether the target isCpc and changeable through setAuthority; within this
     * class only isAuthority and toString read it.
     */
    private volatile boolean authority;

    /**
     * Atomic so setUsingForBackup can flip it with compareAndSet and learn whether this call made
     * the change.
     */
    private final AtomicBoolean usingForBackup = new AtomicBoolean(false);
    /**
     * Null means ready: isBackupReady tests for null, backupReady stores null, and backupNotReady
     * and reset store a code.
     */
    private volatile BackupNotReadyCode backupNotReadyCode = BackupNotReadyCode.UNKNOWN; // default to not ready until
                                                                                         // we know otherwise
    private final BackupClientRestoreDelegate restoreDelegate;

    private final ComputerGuid sourceGuid;
    private final DestinationGuid targetGuid;
    private final IInternalRuntimeProvider runtimeProvider;
    private final SocialNetworkModel socialNetworkModel;

    /**
     * Both GUID wrappers are derived from the BackupId built from the context's source and target,
     * and only runtimeProvider and socialNetworkModel are checked for null. The restore delegate
     * is created last, through the overridable initRestoreDelegate, after every other field is
     * assigned.
     */
    public BackupClientV3(BackupEntityContext context, IInternalRuntimeProvider runtimeProvider,
            SocialNetworkModel socialNetworkModel, boolean isUsingForBackup) {
        this.backupId = new BackupId(context.getSource().getGuid(), context.getTarget().getGuid());
        this.backupManager = context.getBackupManager();
        setAuthority(context.getTarget().isCpc());
        this.runtimeProvider = Preconditions.checkNotNull(runtimeProvider);
        this.socialNetworkModel = Preconditions.checkNotNull(socialNetworkModel);
        this.usingForBackup.set(isUsingForBackup);
        this.sourceGuid = ComputerGuid.of(backupId.getSourceGuid());
        this.targetGuid = DestinationGuid.of(backupId.getTargetGuid());
        this.restoreDelegate = initRestoreDelegate();
    }

    /**
     * An overridable factory called from the constructor. In Java, an override runs before the
     * subclass's own field initializers, so it cannot rely on them.
     */
    protected BackupClientRestoreDelegate initRestoreDelegate() {
        return new BackupClientRestoreDelegate(this);
    }

    @Override
    public ComputerGuid getSourceGuid() {
        return sourceGuid;
    }

    @Override
    public DestinationGuid getTargetGuid() {
        return targetGuid;
    }

    @Override
    public void connectToSession(ISession session) {
        // Outside an authorized runtime the call is ignored and no session is attached.
        if (!runtimeProvider.isAuthorizedRuntime()) {
            return;
        }

        if (session.isClosed()) {
            log.warn("{}. connect() called but session is CLOSED {}", getIdPair(), session);
            return;
        }
        // Reset runs before the new session and connect time are stored, because it stops work,
        // clears authorization, marks the client NOT_AVAILABLE and zeroes connectTime. Running it
        // afterwards would wipe the fresh connect time.
        reset();

        this.session = session;
        this.connectTime = Time.getNowInMillis();

        // Incoming IBackupServerMessage traffic on this session is routed back to this client
        // through a proxy around the V3 receiver.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupClientMessageReceiverV3(this)),
                IBackupServerMessage.class);
    }

    @Override
    public void setSendUnencryptedPath(boolean enabled) {
    }

    // ================================================================================
    // BASIC CONNECTION
    // ================================================================================

    private void reset() {
        // Stops backup and restore first, with the restore not waiting for the current file.
        // Authorization is then cleared, so after a reconnect authorize must be called again
        // before messages can be sent.
        stop(BackupStopCode.DISCONNECT);

        this.authorized = false;
        // NOT_AVAILABLE rather than null marks the client not ready.
        // notifyDestinationBackupReadyStatus then reports not-ready to the engine only when this
        // target is used for backup and the runtime is authorized.
        this.backupNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;

        notifyDestinationBackupReadyStatus();
        log.info("{} = Backup reset and is no longer ready.", getIdPair());

        this.connectTime = 0;
        setCacheMaintenanceStats(null);
    }

    @Override
    public boolean disconnectFromSession(ISession session, DisconnectReason disconnectReason) {
        if (!runtimeProvider.isAuthorizedRuntime()) {
            return false;
        }
        // Copied once so the id comparison and the direct-session check both see the same session.
        ISession currentSession = this.session;
        // The id check runs only when a session is passed and one is attached. closeEntity passes
        // null and so skips it, while a passed session with a different id is ignored and false is
        // returned.
        if (session != null && currentSession != null && session.getSessionId() != currentSession.getSessionId()) {
            log.warn("{} Session doesn't match during disconnect. disconnected session={}", getIdPair(), session);
            return false;
        }
        // A direct session that is still open is not dropped here. The caller gets false and all
        // state is left unchanged.
        if (currentSession != null && currentSession.isDirect() && !currentSession.isClosed()) {
            log.warn("Refusing to disconnect from a direct session that is still open, disconnectReason={} session={}",
                    new DebugRuntimeException("ISession not closed"), disconnectReason, currentSession);
            return false;
        }

        // The field is cleared before reset, so isConnected and sendMessage already treat the
        // client as disconnected while reset and the stats event run.
        this.session = null;

        reset();
        // Sent after reset, so listeners see the not-ready, unauthorized state.
        sendStatsChangedEvent();

        log.info("{} DISCONNECTED. {} {}", getIdPair(), disconnectReason, session);

        return true;
    }

    @Override
    public void authorize() {
        // Must follow connectToSession, since connecting runs reset, which sets this flag back to
        // false.
        this.authorized = true;
    }

    @Override
    public boolean isLocalBackup() {
        return false;
    }

    /**
     * Distance for non-local clients. Since isLocalBackup always returns false here, getDistance
     * always yields this value.
     */
    private static final int CLOUD_DISTANCE = 2;

    @Override
    public int getDistance() {
        if (isLocalBackup()) {
            return 0;
        }
        return CLOUD_DISTANCE;
    }

    @Override
    public int compareDistance(IBackupEntity other) {
        int thisDistance = getDistance();
        int otherDistance = other.getDistance();
        // Negative when this client is nearer. For example, this client at 2 compared with an
        // entity at 0 gives a positive result.
        return Integer.compare(thisDistance, otherDistance);
    }

    @Override
    public long getConnectTime() {
        return this.connectTime;
    }

    @Override
    public void closeEntity(IBackupEntity.DisconnectReason disconnectReason) {
        // Work is stopped before disconnecting. The restore delegate is closed even when
        // disconnectFromSession declines, for example for a direct session that is still open.
        stop(BackupStopCode.CLOSED);
        disconnectFromSession(null, disconnectReason);
        this.restoreDelegate.close();
    }

    @Override
    public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
        return 0;

    }

    @Override
    public void verifyBlockManifest(boolean completeVerification) {
    }

    @Override
    public void diagnoseBlockManifest(boolean checkFileData, boolean validate) {
    }

    @Override
    public void repairFileManifest() {
    }

    @Override
    public boolean isConnected() {
        ISession s = session;
        // Uses a local copy so a disconnect cannot null the field between the null check and
        // isClosed.
        return s != null && !s.isClosed();
    }

    @Override
    public boolean isBlacklisted() {
        ISession s = session;
        // False when no session is attached.
        return s != null && s.isBlacklisted();
    }

    @Override
    public boolean isBackupReady() {
        // The client is ready only when no not-ready code is stored, whichever code that would be.
        return this.backupNotReadyCode == null;
    }

    @Override
    public boolean isAuthorized() {
        return this.authorized;
    }

    @Override
    public boolean isUsingForBackup() {
        return this.usingForBackup.get();
    }

    @Override
    public BackupClientStats getStats() {
        if (!runtimeProvider.isAuthorizedRuntime()) {
            // Outside an authorized runtime, empty stats for the id pair are returned without
            // running any command.
            return new BackupClientStats(getSourceId(), getTargetId());
        }

        // The stats cover every plan the engine lists for this destination.
        final Set<PlanUid> plans = runCmd(new GetPlanUidsByDestinationCmd(targetGuid));

        return getStats(plans);
    }

    /**
     * Runs an engine command on every call, so it throws CommandException when no client runtime
     * is present.
     */
    public Set<BackupSession> getBackupSessions() {
        return runCmd(new GetBackupSessionCmd(this.targetGuid));
    }

    /**
     * Gets BackupClientStats for a specific PlanUid for the plan referenced by the targetGuid used in the constructor.
     */
    public BackupClientStats getStats(PlanUid planUid) {
        return getStats(Collections.singleton(planUid));
    }

    public BackupClientStats getStats(BackupSetId backupSetId) {
        // A BackupSetId with no plan in the social network model yields empty stats rather than an
        // error.
        Optional<PlanUid> planUid = socialNetworkModel.getPlanUidForBackupSetId(backupSetId);
        if (planUid.isEmpty()) {
            log.warn("PlanUid not found for specified BackupSetId={}", backupSetId);
            return new BackupClientStats(getSourceId(), getTargetId());
        }

        return getStats(Collections.singleton(planUid.get()));
    }

    /**
     * Helper that does the actual work to pull stats summaries and convert them (for now) to V1 style BackupClientStats.
     * Should work with any set of planUids.
     */
    private BackupClientStats getStats(final Set<PlanUid> plans) {
        V3EngineStatsSummary statsSummaries =
                runCmd(new GetV3EngineStatsCmd(plans, Collections.singleton(this.targetGuid)));

        // A null summary from the engine command falls back to empty stats for the id pair.
        if (statsSummaries == null) {
            // we did not get V3 stats
            return new BackupClientStats(getSourceId(), getTargetId());
        }

        List<V3EngineStatsSummary.DestinationStatsSummary> destinationStatsList =
                statsSummaries.getDestinationStats();
        List<OutOfSpaceStats> outOfSpaceStatsList = statsSummaries.getOutOfSpaceStats();
        if (destinationStatsList.size() > 1) {
            log.warn(
                    "GetV3EngineStatsCmd found more than one DestinationStatsSummary. There should be at most one for the"
                            + " destination {}. DestinationStatsSummaries={}",
                    this.targetGuid, destinationStatsList);
        }

        if (outOfSpaceStatsList.size() > 1) {
            log.warn(
                    "GetV3EngineStatsCmd found more than one OutOfSpaceStats. There should be at most one for the "
                            + "destination {}. DestinationStatsSummaries={}",
                    this.targetGuid, outOfSpaceStatsList);
        }

        // Plan and backup session lists are passed through whole. The destination and out-of-space
        // lists are narrowed below to at most one element each, and if the warnings above fired,
        // findAny picks an arbitrary one.
        List<V3EngineStatsSummary.PlanStatsSummary> planStats = statsSummaries.getPlanStats();
        List<V3EngineStatsSummary.BackupSessionStatsSummary> backupSessionStats =
                statsSummaries.getBackupSessionStats();
        // We only expect at most one destination and/or out of space stat
        Optional<V3EngineStatsSummary.DestinationStatsSummary> destinationStats =
                destinationStatsList.stream().findAny();
        // Entries that are null or carry no reason are dropped before one is picked, so an
        // out-of-space record without a reason counts as none.
        Optional<OutOfSpaceStats> outOfSpaceStats = outOfSpaceStatsList.stream()
                .filter(stats -> stats != null && stats.getReason() != null)
                .findAny();

        // The returned stats are built only from destination, plan and backup session stats, so only some of the
        // attributes of the resulting BackupClientStats are filled out.
        return V3ToV1StatsUtil.buildV1Stats(getSourceId(), getTargetId(), backupNotReadyCode, destinationStats,
                outOfSpaceStats, planStats, backupSessionStats, getBackupManager(), socialNetworkModel);
    }

    @Override
    public RestoreStats getRemoteRestoreStats() {
        return this.restoreDelegate.getRemoteRestoreStats();
    }

    @Override
    public void sendEvent(IBackupEvent event) {
        // Asynchronous dispatch through the shared BackupManager. setUsingForBackup uses the
        // synchronous variant below for its UsingForBackupEvent.
        backupManager.sendEvent(event);
    }

    @Override
    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    @Override
    public ISession getSession() {
        return this.session;
    }

    @Override
    public long getSessionId() {
        ISession mySession = this.session;
        // Zero stands for no attached session.
        return (mySession != null) ? mySession.getSessionId() : 0;
    }

    @Override
    public void closeSession(CloseSessionReason reason) {
        closeSession(reason, null);
    }

    @Override
    public void closeSession(CloseSessionReason reason, Throwable error) {
        log.trace("closeSession, {}. reason={} error={}", getIdPair(), reason.name(), error);

        // Only asks the attached session to close, with the reason's name and error; the session
        // field and local state are not cleared here.
        ISession mySession = this.session;
        if (mySession != null) {
            mySession.close(reason.name(), error);
        }
    }

    @Override
    public void sendMessage(IMessage message) throws MessageException {
        ISession mySession = this.session;
        // Both an attached session and a prior authorize call are required. The exception text
        // records the authorized flag and the session, so the missing one can be seen.
        if (mySession == null || !authorized) {
            throw new MessageException(
                    "BCV3:: " + getIdPair() + " Attempting to send a message and BackupClientV3 is NOT connected or "
                            + "remote is NOT authorized! - message=" + message + ", authorized=" + authorized
                            + ", session=" + mySession);
        }
        mySession.sendMessage(message);
    }

    private void sendRequestMessage(IMessage message) throws MessageException {
        ISession mySession = this.session;
        if (mySession == null || !authorized) {
            throw new MessageException(
                    "BCV3:: " + getIdPair() + " Attempting to send a request message and BackupClientV3 is NOT "
                            + "connected or remote is NOT authorized! - message=" + message + ", authorized="
                            + authorized + ", session=" + mySession);
        }
        // The message must implement IRequestMessage, or the cast throws ClassCastException. No
        // reply receiver is passed, and the BackupId travels with the request.
        mySession.sendRequest((IRequestMessage) message, (IMessageReceiver) null, getBackupId());
    }

    @Override
    public BackupId getBackupId() {
        return this.backupId;
    }

    @Override
    public long getSourceId() {
        return this.backupId.getSourceGuid();
    }

    @Override
    public long getTargetId() {
        return this.backupId.getTargetGuid();
    }

    @Override
    public String getIdPair() {
        // This string also leads most of this class's log lines.
        return getBackupId().toString();
    }

    @Override
    public long getRemoteId() {
        // For this client, the remote side is the destination.
        return getTargetId();
    }

    @Override
    public boolean isInUse() {
        // Builds fresh stats on every call, so in an authorized runtime it runs engine commands
        // each time and throws CommandException without a client runtime.
        BackupClientStats stats = getStats();
        return stats.isValidating() || stats.isBackingUp() || isRemoteRestoring();
    }

    @Override
    public boolean isBackingUp() {
        return getStats().isBackingUp();
    }

    @Override
    public boolean isArchiveBeingMaintained() {
        return false;
    }

    @Override
    public boolean isRemoteRestoring() {
        return this.restoreDelegate.isRemoteRestoring();
    }

    @Override
    public BackupManager getBackupManager() {
        return this.backupManager;
    }

    @Override
    public boolean isAuthority() {
        return this.authority;
    }

    @Override
    public void setAuthority(boolean authority) {
        this.authority = authority;
    }

    @Override
    public boolean isCloud() {
        // Always true; toString reports it.
        return true;
    }

    // ================================================================================
    // BACKUP
    // ================================================================================

    @Override
    public void setValidationNeeded(boolean validationNeeded, boolean v3RecoveryRequired) {
        // Forced recovery runs only when validation and V3 recovery are both requested and the
        // target is used for backup. The session is resumed even when recovery reports failure,
        // which is only logged.
        if (validationNeeded && v3RecoveryRequired && isUsingForBackup()) {
            boolean forceRecoverySuccessful =
                    this.runCmd(new BackupSessionForceRecoveryCmd(this.targetGuid)).booleanValue();
            if (!forceRecoverySuccessful) {
                log.warn("Failed to force recovery for targetGuid={}", targetGuid);
            }
            this.runCmd(new ResumeBackupSessionCmd(this.targetGuid));
        }
    }

    @Override
    public void setCacheMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
    }

    @Override
    public boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        // Backup is stopped only on a true-to-false transition, before the flag itself is swapped.
        if (isUsingForBackup() && !usingForBackup) {
            log.debug("{} No longer using target for backup...stopping backup (if any)", getIdPair());
            stopBackup(BackupStopCode.NOT_USING);
        } else if (!isUsingForBackup() && usingForBackup) {
            log.debug("{} Start using target for backup...", getIdPair());
        }

        // The swap succeeds only when the current value is the opposite of the argument. With the
        // flag true, passing false swaps and returns true; passing true finds no false to replace,
        // returns false and skips the block below.
        boolean changed = this.usingForBackup.compareAndSet(!usingForBackup, usingForBackup);

        if (changed) {
            // Readiness is reported to the engine only when turning on while already ready;
            // turning off sends no not-ready command here.
            if (usingForBackup && isBackupReady()) {
                log.info("Using for backup - {}", getIdPair());
                runCmd(new NotifyDestinationBackupReadyCmd(this.targetGuid));
            }
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));
            // Out-of-space state is cleared on any change of the flag, and getStats runs again for
            // the resume-time reset.
            if (getStats().isOutOfSpace()) {
                setOutOfSpace(null);
            }
            getStats().clearResumeTimes();
        }
        return changed;
    }

    private void stop(BackupStopCode stopReasonCode) {
        // Backup is stopped first, then restore, without waiting for the current file to finish.
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    @Override
    public void stopBackup(BackupStopCode stopReasonCode) {
    }

    @Override
    public void updateAndSendBackupUsageStats(boolean checkOfflineBackupsAndSaveHistory,
            boolean stopIteratingDataFiles, Long... backupSetIds) {
    }

    void updateAndSendBackupUsageStats(long attempted) {
        // Destination usage is recorded only for an authorized client that is used for backup;
        // otherwise the attempted count is dropped.
        if (isAuthorized() && isUsingForBackup()) {
            runCmd(new UpdateDestinationStatsCmd(this.targetGuid, attempted));
        }
    }

    @Override
    public void setNextBackupTimestamp(Long backupSetId, String msg) {
    }

    @Override
    @Deprecated
    public void setResumeTimestamp(Long backupSetIdValue, long resumeTimestamp) {
    }

    @Override
    public BackupNotReadyCode getBackupNotReadyCode() {
        return this.backupNotReadyCode;
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // Cleared before anything else, so isBackupReady is already true for the command, the
        // event and any listener.
        this.backupNotReadyCode = null;
        log.info("{} = Backup ready! (Previously not ready: {}) using={}, blacklisted={}", getIdPair(), notReadyCode,
                this.usingForBackup.get(), isBlacklisted());

        if (usingForBackup.get()) {
            // The engine is told about readiness only when this target is used for backup.
            runCmd(new NotifyDestinationBackupReadyCmd(this.targetGuid));
        }

        OutOfSpaceStats oss = getStats().getOutOfSpace();
        // An out-of-space state driven by an authority quota survives readiness. Any other is
        // cleared, and when there is none, setOutOfSpace finds no record and changes nothing.
        if (oss == null || !oss.isAuthorityDrivenQuota()) {
            setOutOfSpace(null);
        }

        sendEvent(new BackupReadyEvent(this));

        // A restore job already held by the delegate is started as soon as the client becomes
        // ready.
        if (this.restoreDelegate.hasRestoreJob()) {
            log.info("Starting restore. restoreJob={}", this.restoreDelegate.getRestoreJob());
            this.restoreDelegate.startRestore();
        }
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // The previous code is read first so the event is sent only on a change, either from ready
        // to not-ready or from one code to another. Repeating the same code only re-reports to the
        // engine.
        BackupNotReadyCode existing = this.backupNotReadyCode;
        this.backupNotReadyCode = notReadyCode;
        log.info("{} = Backup NOT ready!", getIdPair());

        notifyDestinationBackupReadyStatus();

        if (existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }
    }

    public void notifyDestinationBackupReadyStatus() {
        if (!this.usingForBackup.get()) {
            log.debug("Not using for backup. Ignoring destination backup ready status. {}", getIdPair());
            return;
        }

        // Not-ready is only reported from an authorized runtime
        if (this.backupNotReadyCode == null) {
            // This branch does not consult the runtime, so ready is reported even outside an
            // authorized runtime.
            runCmd(new NotifyDestinationBackupReadyCmd(this.targetGuid));
        } else if (runtimeProvider.isAuthorizedRuntime()) {
            runCmd(new NotifyDestinationBackupNotReadyCmd(this.targetGuid));
        }
    }

    // ================================================================================
    // ARCHIVE
    // ================================================================================

    @Override
    public void validateManifest() {
        // Manifest operations like this one throw rather than being ignored, so callers must not
        // invoke them on a V3 client.
        throw new UnsupportedOperationException("validateManifest is unsupported for V3");
    }

    @Override
    public void replaceManifest() {
        throw new UnsupportedOperationException("replaceManifest is unsupported for V3");
    }

    @Override
    public void clearManifest() {
        throw new UnsupportedOperationException("clearManifest is unsupported for V3");
    }

    @Override
    public void dataKeyChanged(IDigestValue dataKeyChecksum) {
        // All three must hold: a checksum, use for backup and an authorized runtime. Otherwise
        // only an info line is logged and nothing is paused or sent.
        boolean dataKeyChecksumPresent = dataKeyChecksum != null;
        boolean isUsingForBackup = this.usingForBackup.get();
        boolean isAuthorized = this.runtimeProvider.isAuthorizedRuntime();

        if (dataKeyChecksumPresent && isUsingForBackup && isAuthorized) {
            // Backups for the destination are paused first. A false result means some are still
            // active, but the key change is sent regardless.
            boolean backupsInactive =
                    this.runCmd(new PauseBackupsForDestinationCmd(this.targetGuid)).booleanValue();

            if (!backupsInactive) {
                log.info(
                        "One or more backups still active for dest={}, continue sending data key changed message",
                        this.targetGuid);
            }

            Set<PlanUid> destinationPlans =
                    runCmd(new GetPlanUidsByDestinationCmd(this.targetGuid));
            // One data-key-changed message goes to each plan of the destination. A send failure,
            // such as no session or no authorization, is logged for that plan and the loop
            // continues with the next.
            if (destinationPlans != null && !destinationPlans.isEmpty()) {
                for (PlanUid plan : destinationPlans) {
                    try {
                        sendMessage(
                                ProtoFactory.wrapMessage(
                                        BackupClientV3MessageFactory.buildBackupClientV3DataKeyChangedMessage(
                                                dataKeyChecksum, this.getSourceGuid(), this.getTargetGuid(),
                                                plan)));
                    } catch (MessageException e) {
                        log.infoWithDebugStack("Failed while sending data key changed msg! message={}, planUid={}, "
                                        + "backupClientV3=()", e,
                                e.getMessage(), plan, this);
                    }
                }
            } else {
                log.warn(
                        "Data Key Changed, but no PlanUIDs were found for destination {}",
                        this.targetGuid);
            }
        } else {
            log.info(
                    "Failed to change data key dataKeyChecksumPresent={}, isUsingForBackup={}, isAuthorized={}, "
                            + "sourceGuid={} targetGuid={}",
                    dataKeyChecksumPresent, isUsingForBackup, isAuthorized, sourceGuid, targetGuid);
        }
    }

    @Override
    public void maintainArchive(boolean deletedAndRemoveFiles) {
        // Like dataKeyChanged, this sends one start-maintenance message per plan and logs each
        // failure. It does not check use for backup or runtime authorization, but runCmd still
        // throws when no client runtime is present.
        Set<PlanUid> destinationPlans = runCmd(new GetPlanUidsByDestinationCmd(this.targetGuid));
        if (destinationPlans != null && !destinationPlans.isEmpty()) {
            for (PlanUid plan : destinationPlans) {
                try {
                    sendMessage(ProtoFactory.wrapMessage(
                            BackupClientV3MessageFactory.buildStartArchiveMaintenanceMessage(plan, deletedAndRemoveFiles)));
                } catch (MessageException e) {
                    log.infoWithDebugStack("Failed while sending start maintenance msg! message={}, planUid={}, "
                            + "backupClientV3=()", e, e.getMessage(), plan, this);
                }
            }
        } else {
            log.warn(
                    "Data Key Changed, but no PlanUIDs were found for destination {}",
                    this.targetGuid);
        }
    }

    // ================================================================================
    // RESTORE
    // ================================================================================

    @Override
    public RestoreJob getRestoreJob() {
        // Restore state lives entirely in the delegate.
        return this.restoreDelegate.getRestoreJob();
    }

    @Override
    public void setRestoreJob(RestoreJob job) {
        // Only the presence of a first group is checked. A job with no groups is logged and not
        // handed to the delegate, and a null job throws NullPointerException here.
        Optional<RestoreJob.RestoreGroup> firstRestoreGroup = job.getRestoreGroups().stream().findFirst();
        if (firstRestoreGroup.isEmpty()) {
            log.warn("Unable to set restore job. No restore group is present. job={} ", job);
            return;
        }
        this.restoreDelegate.setRestoreJob(job);
    }

    @Override
    public void stopRestore(boolean stopAfterCurrentFileRestored) {
        // Also called by stop with false during reset and closeEntity.
        this.restoreDelegate.stopRestore(stopAfterCurrentFileRestored);
    }

    @Override
    public void shutdownRestore() {
        this.restoreDelegate.shutdownRestore();
    }

    @Override
    public void getChildrenFileVersions(BackupQueryData query) {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();
        // Plans come either from the query's BackupSetId, giving zero or one plan, or, without
        // one, from every plan between the query's source and this destination.
        Set<PlanUid> planUids = new HashSet<>();
        if (backupSetId.isPresent()) {
            socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(),
                            backupSetId.get())
                    .ifPresent(planUids::add);
        } else {
            Set<PlanUid> planUidsForDestination = socialNetworkModel.getPlanUidsForSourceAndTarget(query.getSourceId(),
                    targetGuid.asPrimitive());

            log.debug("Query has no BackupSetId, getting all plans for destination. backupSetId={} targetGuid={} "
                    + "query={} planUids={}", backupSetId, targetGuid, query, planUidsForDestination);

            planUids.addAll(planUidsForDestination);
        }

        // No request is sent when no plan is found, so no reply follows.
        if (planUids.isEmpty()) {
            log.info("PlanUid not found getting children file versions, backupSetId={} targetGuid={} query={}",
                    backupSetId, targetGuid, query);
            return;
        }

        // Each plan is paired with the V3 form of the file id computed for that plan, and all
        // pairs go into a single children request.
        Set<Pair<PlanUid, FileId>> planFilePairs = planUids.stream()
                .map(planUid -> new Pair<PlanUid, FileId>(planUid, V3BackupAdapter.getV3FileId(query.getFileId(),
                        planUid)))
                .collect(Collectors.toSet());

        PlanAdministrationMessages.GetPlanFileChildrenRequest msg =
                BackupClientV3MessageFactory.buildGetPlanFileChildrenRequest(
                        planFilePairs, query.getTimestamp(),
                        query.isIncludeDeleted(), Optional.empty(), query.getBatchSize());

        try {
            // Send failures, including no session or no authorization, are logged and swallowed,
            // so the caller is not told the request was not sent.
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get children msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void getAllVersions(BackupQueryData query) {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();
        // Unlike getChildrenFileVersions, this requires a BackupSetId; without one, or without a
        // matching plan, nothing is sent.
        if (backupSetId.isEmpty()) {
            log.info("Query has no BackupSetId. targetGuid={} query={}", targetGuid, query);
            return;
        }

        Optional<PlanUid> planUid =
                socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(), backupSetId.get());
        if (planUid.isEmpty()) {
            log.info("PlanUid not found getting all versions. targetGuid={} query={}", targetGuid, query);
            return;
        }

        FileId fileId = V3BackupAdapter.getV3FileId(query.getFileId(), planUid.get());

        byte[] batchVersion = null;
        PlanAdministrationMessages.GetPlanFileVersionsRequest msg =
                BackupClientV3MessageFactory.buildGetPlanFileVersionsRequest(
                        planUid.get(), fileId, batchVersion,
                        query.getBatchSize());

        try {
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get all versions msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public MessageRequestGuid searchFileVersions(
            BackupQueryData backupQueryData,
            String regEx,
            boolean wholeWord,
            BackupCiphers ciphers,
            FileVersionSetBatch searchContinuationContext) {
        // Source and destination come from the query, not from this client's own GUIDs.
        ComputerGuid computerGuid = ComputerGuid.of(backupQueryData.getSourceId());
        DestinationGuid destinationGuid = DestinationGuid.of(backupQueryData.getTargetId());

        ArchiveSearchMessages.CreateSearchArchiveJobRequestMessage message =
                BackupClientV3MessageFactory.buildCreateSearchArchiveJobRequestMessage(
                        computerGuid,
                        destinationGuid,
                        regEx,
                        backupQueryData.isIncludeDeleted(),
                        backupQueryData.getTimestamp(),
                        backupQueryData.getBatchSize(),
                        wholeWord,
                        false,
                        backupQueryData.getBackupSetId(),
                        ciphers);

        ProtoWrapper wrappedMessage = ProtoFactory.wrapMessage(message);

        // Any exception raised while sending is logged and swallowed, not only MessageException.
        try {
            sendRequestMessage(wrappedMessage);
        } catch (Exception e) {
            log.info("Failed while sending CreateSearchArchiveJobRequestMessage! {}, {}", e.getMessage(), this);
        }

        // The request id is read from the wrapper, so it is returned even when sending failed.
        return MessageRequestGuid.of(wrappedMessage.getRequestId());
    }

    @Override
    public void cancelSearchFileVersions(int jobId, long sourceGuid) {
        // Built from the job id and source GUID passed in, not from this client's state.
        ArchiveSearchMessages.CancelSearchArchiveJobRequestMessage message =
                ArchiveSearchMessages.CancelSearchArchiveJobRequestMessage.newBuilder()
                        .setJobId(jobId)
                        .setSource(sourceGuid)
                        .build();

        ProtoWrapper wrappedMessage = ProtoFactory.wrapMessage(message);

        try {
            sendRequestMessage(wrappedMessage);
        } catch (Exception e) {
            log.info("Failed while sending CancelSearchArchiveJobRequestMessage! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void getFileContents(BackupQueryData query) {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();
        // Requires a BackupSetId and a matching plan, as getAllVersions does. The metadata request
        // then uses the plan-specific V3 file id.
        if (backupSetId.isEmpty()) {
            log.info("Query has no BackupSetId. targetGuid={} query={}", targetGuid, query);
            return;
        }

        Optional<PlanUid> planUid =
                socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(), backupSetId.get());
        if (planUid.isEmpty()) {
            log.info("PlanUid not found getting file contents. targetGuid={} query={}", targetGuid, query);
            return;
        }

        FileId fileId = V3BackupAdapter.getV3FileId(query.getFileId(), planUid.get());

        RestoreMessages.FileTreeMetadataRequest msg =
                BackupClientV3MessageFactory.buildFileTreeMetadataRequest(
                        planUid.get(), fileId,
                        query.getTimestamp(), query.isIncludeDeleted());

        try {
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get file tree metadata msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void deleteBackupFileTodoSet(Long backupSetId) {
    }

    // ================================================================================
    // MISC
    // ================================================================================

    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        // The current record is read from the engine, not from local state.
        OutOfSpaceStats current = runCmd(new GetOutOfSpaceStatsCmd(this.targetGuid));
        // Only a switch between none and some counts: null to a record, or a record to null.
        // Replacing one record with another non-null one is not a change, so nothing is stored and
        // no event is sent; for example, current null with argument null gives false.
        final boolean changed = (current != null && outOfSpaceStats == null)
                || (current == null && outOfSpaceStats != null);
        if (changed) {
            log.info(getIdPair() + " " + ((outOfSpaceStats != null) ? "Out of space - " + outOfSpaceStats
                    : "Not out of space"));
            runCmd(new SetOutOfSpaceStatsCmd(this.targetGuid, outOfSpaceStats));
            // Stored in the engine before the event goes out, so listeners that read stats see the
            // new state.
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
        }
        return changed;
    }

    @Override
    public void setBackupSystemStarted(boolean started) {
    }

    @Override
    public void sendBackupReadyCheck() {
    }

    @Override
    public void restoreStarted() {
        // Restore lifecycle callbacks such as this one go straight to the delegate.
        this.restoreDelegate.restoreStarted();
    }

    @Override
    public void restoreStopped(boolean fileSystemReady, boolean aborted, long sessionId) {
        this.restoreDelegate.restoreStopped(fileSystemReady, aborted, sessionId);
    }

    @Override
    public void restoreNotReady() {
        this.restoreDelegate.restoreNotReady();
    }

    @Override
    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short flags, int dataBlocks,
            RestoreMetadata restoreMetadata) {
        // the passed value is replaced; only whether the file is a symlink matters
        if (secureFileVersion.isSymlink()) {
            flags = 6;
        } else {
            flags = 4;
        }
        this.restoreDelegate.fileRestoreStarted(secureFileVersion, flags, dataBlocks, restoreMetadata);
    }

    @Override
    public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
        this.restoreDelegate.fileRestoreFailed(secureFileVersion, Optional.empty());
    }

    @Override
    public void restoreBackupData(BackupData backupData) {
        this.restoreDelegate.restoreBackupData(backupData);
    }

    @Override
    public boolean initializeArchive() {
        return false;
    }

    @Override
    public void closeArchiveFiles() {
        throw new UnsupportedOperationException("closeArchiveFiles is unsupported for V3");
    }

    @Override
    public void clearArchiveFileCache() {
        throw new UnsupportedOperationException("clearArchiveFileCache is unsupported for V3");
    }

    @Override
    public void resetArchiveProperties() {
        throw new UnsupportedOperationException("resetArchiveProperties is unsupported for V3");
    }

    @Override
    public String getArchiveFolderPath() {
        return null;
    }

    @Override
    public BackupClientStats initArchiveStats() {
        return null;
    }

    @Override
    public long getLastBackupTimestamp() {
        // Runs the stats commands on every call.
        return this.getStats().getLastBackupTimestamp();
    }

    @Override
    public void logArchiveInfo() {
    }

    @Override
    public void deleteArchiveFiles() {
    }

    @Override
    public ArchiveType getArchiveType() {
        return ArchiveType.ARCHIVE_V3;
    }

    @Override
    public boolean isBackupClient() {
        return true;
    }

    @Override
    public boolean isSameOwner() {
        return false;
    }

    @Override
    public boolean isChild() {
        return false;
    }

    @Override
    public boolean isThisComputer() {
        return false;
    }

    void sendStatsChangedEvent() {
        // Called by disconnectFromSession after reset.
        sendEvent(new BackupStatsChangedEvent(this));
    }

    @VisibleForTesting
    protected <T> T runCmd(ClientCmd<T> cmd) throws CommandException {
        // The runtime is looked up on each call, and without one a CommandException is thrown. No
        // caller in this class catches it, so it reaches their callers.
        if (this.runtimeProvider.getClientRuntime().isPresent()) {
            return this.runtimeProvider.getClientRuntime().get().run(cmd);
        }
        throw new CommandException("Client internal runtime NOT READY! {}", this);
    }

    @Override
    public void logAndClose(String msg, Throwable t) {
        // A MessageException is logged by message only; anything else is wrapped in a
        // DebugException so its stack trace is logged.
        if (t instanceof MessageException) {
            log.warn("MessageException: {}, {}", msg, t.getMessage());
        } else {
            DebugException d = new DebugException(msg + " ...closing, e=" + t, t);
            log.warn(d.getMessage(), d);
        }
        // State is reset before the session is closed, so the client is already not ready and
        // unauthorized when close runs.
        reset();
        closeSession(CloseSessionReason.CLOSING_ENTITY, t);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BCV3[").append(getIdPair());
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(isAuthorized()));
        sb.append(", usingForBackup=").append(Bool.toChar(isUsingForBackup()));
        sb.append(", backupReady=").append(Bool.toChar(isBackupReady()));
        sb.append(", con=").append(Time.getTimeString(this.connectTime));
        sb.append(", restoreUtil=").append(this.restoreDelegate);
        sb.append(", session=").append(this.session);
        // Authority is appended only when set, so its absence means false.
        if (isAuthority()) {
            sb.append(", authority=t");
        }
        sb.append(", cloud=").append(Bool.toChar(isCloud()));
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public void dumpState() {
        // Dumps the engine's backup session only for an authorized client used for backup.
        if (isAuthorized() && isUsingForBackup()) {
            runCmd(new DumpV3BackupSessionCmd(targetGuid));
        }
    }

    public Boolean populateV3ScanStats() {
        return populateV3ScanStats(false);
    }

    public Boolean populateV3ScanStats(boolean unlessV1disabled) {
        // With false, nothing runs and false is returned while the manager wants V1 stats. Passing
        // true always runs the command and returns true.
        if (!unlessV1disabled && getBackupManager().shouldUseV1Stats()) {
            // check if we are not using v1 stats
            return false;
        }
        runCmd(new PopulateV3ScanStatsCmd(backupManager));
        return true;
    }

    @Override
    public void sendStartRestoreMessage(RestoreJob job) throws MessageException {
        // The job is wrapped in a SecureRestoreJob and sent through sendMessage, which throws
        // MessageException when no session is attached or authorize was not called.
        com.renrilin.protos.shared.v3.RestoreMessages.BackupClientV3StartRestoreMessage msg =
                BackupClientV3MessageFactory.buildBackupClientV3StartRestoreMessage(
                        this.getSourceGuid(), this.getTargetGuid(),
                        SecureRestoreJob.wrap(job));
        sendMessage(ProtoFactory.wrapMessage(msg));
    }

    @Override
    public void sendStopRestoreMessage(RestoreJob job) throws MessageException {
        // The restore to stop is identified by the wrapped job itself, with the same session and
        // authorization requirements as the start message.
        com.renrilin.protos.shared.v3.RestoreMessages.BackupClientStopRestoreByRestoreJobMessage msg =
                BackupClientV3MessageFactory.buildBackupClientStopRestoreByRestoreJobMessage(
                        SecureRestoreJob.wrap(job));
        sendMessage(ProtoFactory.wrapMessage(msg));
    }

    public String getLogPrefix() {
        return "BCV3::";
    }

    public boolean isPlanUidRequired() {
        return true;
    }
}
