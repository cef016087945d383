/*
 * Collects a V3EngineStatsSummary for a chosen set of plans and destinations. exec fills four
 * lists in turn. Plans contribute scan stats from their plan data. Destinations contribute
 * transfer stats from their live data pipe, or only the stored archive size when no pipe exists,
 * plus out-of-space stats from local storage. Backup sessions contribute stats when both their
 * plan and destination pass the filters. An empty plan or destination set acts as a wildcard for
 * the session filter only; the per-plan or per-destination loop simply does nothing for it.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datapipe.BackupDataPipe;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.DataPipeStats;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class GetV3EngineStatsCmd extends ClientCmd<V3EngineStatsSummary> {

    @Inject private IPlanNetworkService planNetworkService;
    @Inject private DataPipeService dataPipeService;
    @Inject private BackupSessionStateService backupSessionService;
    @Inject private V3EngineSettingsService v3EngineSettingsService;
    @Inject private ILocalStorageService localStorageService;

    /**
     * An empty set means no plan stats are built, but sessions of any plan are included.
     */
    private final Set<PlanUid> plans;
    private final Set<DestinationGuid> destinations;

    public GetV3EngineStatsCmd(Set<PlanUid> plans, Set<DestinationGuid> destinations) {
        // At least one of the two sets must be non-null and non-empty, otherwise
        // IllegalArgumentException; for example (null, {d1}) passes and (empty, null) fails.
        Preconditions.checkArgument((plans != null && !plans.isEmpty()) || (destinations != null && !destinations.isEmpty()), "Must supply at minimum plans or destinations");
        // Nulls become empty sets so exec can iterate and call contains without null checks; the
        // caller's set is held by reference.
        this.plans = plans == null ? Collections.emptySet() : plans;
        this.destinations = destinations == null ? Collections.emptySet() : destinations;
    }

    @Override
    public V3EngineStatsSummary exec() throws CommandException {

        List<V3EngineStatsSummary.PlanStatsSummary> planStats = new ArrayList<>();
        List<V3EngineStatsSummary.DestinationStatsSummary> destinationStats = new ArrayList<>();
        List<V3EngineStatsSummary.BackupSessionStatsSummary> backupSessionStats = new ArrayList<>();
        List<OutOfSpaceStats> outOfSpaceStats = new ArrayList<>();

        // Build plan scan stats
        for (PlanUid planUid : plans) {
            Optional<PlanData> planData = planNetworkService.getPlanData(planUid);
            // Plans with no plan data are skipped, so planStats can be shorter than plans.
            planData.ifPresent(data -> planStats.add(getPlanStatsSummary(data)));
        }

        // Build destination data pipe stats and any out of space issues found
        for (DestinationGuid destGuid : destinations) {
            Optional<BackupDataPipe> dataPipe = dataPipeService.getDataPipe(destGuid);

            // A destination without a data pipe still gets an entry, so destinationStats has one
            // entry per destination.
            if (dataPipe.isPresent()) {
                destinationStats.add(getDestinationStatsSummary(destGuid, dataPipe.get()));
            } else {
                destinationStats.add(getOfflineDestinationStatsSummary(destGuid));
            }
            // getOutOfSpaceStats returns null when nothing is stored, so this list holds one
            // element per destination, possibly null, in the same iteration order as
            // destinationStats.
            outOfSpaceStats.add(getOutOfSpaceStats(destGuid));
        }

        // build backup session stats
        for (BackupSessionId bsid : backupSessionService.getAllBackupSessionIds()) {
            // Each side uses the empty-set wildcard. With plans {p1} and empty destinations, a
            // session (p1, d9) is kept and (p2, d9) is dropped; with both sets non-empty, a
            // session must match on both.
            if ((plans.contains(bsid.getPlanUid()) || plans.isEmpty()) && (destinations.contains(bsid.getDestinationGuid()) || destinations.isEmpty())) {
                // An id whose session lookup comes back empty is skipped.
                Optional<BackupSession> session = backupSessionService.getBackupSession(bsid);
                session.ifPresent(backupSession -> {
                    backupSessionStats.add(getBackupSessionStatsSummary(backupSession, bsid.getPlanUid()));
                });
            }
        }

        return new V3EngineStatsSummary(planStats, destinationStats, backupSessionStats, outOfSpaceStats);
    }

    private V3EngineStatsSummary.PlanStatsSummary getPlanStatsSummary(PlanData planData) {
        ScanStats stats = planData.getScanStats();

        V3EngineStatsSummary.PlanStatsSummaryBuilder b = new V3EngineStatsSummary.PlanStatsSummaryBuilder(planData.getPlanUid());
        b.scanning(stats.isScanning())
                .lastScanStartedTimestamp(stats.getLastScanStartedTs())
                .lastScanSucceededTimestamp(stats.getLastScanSucceededTs())
                .numFilesScanned(stats.getNumFilesScanned())
                .numBytesScanned(stats.getNumBytesScanned());
        return b.build();
    }

    private V3EngineStatsSummary.DestinationStatsSummary getDestinationStatsSummary(DestinationGuid destGuid, BackupDataPipe dataPipe) {
        DataPipeStats stats = dataPipe.getStats();

        V3EngineStatsSummary.DestinationStatsSummaryBuilder b = new V3EngineStatsSummary.DestinationStatsSummaryBuilder(destGuid);
        b.remoteArchiveSize(stats.remoteArchiveSize)
                .currentReadRateInBytesPerSecond(stats.currentReadRateInBytesPerSec)
                .currentWriteRateInBytesPerSecond(stats.currentWriteRateInBytesPerSec)
                .avgReadRateInBytesPerSecond(stats.avgReadRateInBytesPerSec)
                .avgWriteRateInBytesPerSecond(stats.avgWriteRateInBytesPerSec);

        return b.build();
    }

    private V3EngineStatsSummary.DestinationStatsSummary getOfflineDestinationStatsSummary(DestinationGuid destGuid) {
        // is the remote destination offline?
        final LocalStorageResult<Long> result = localStorageService.destinationDataGetRemoteArchiveSize(destGuid);
        long archiveSize = 0l;
        // When the result holds no value, the size stays 0.
        if (result.isPresent()) {
            archiveSize = result.get();
        }
        V3EngineStatsSummary.DestinationStatsSummaryBuilder b = new V3EngineStatsSummary.DestinationStatsSummaryBuilder(destGuid);
        b.remoteArchiveSize(archiveSize);
        return b.build();
    }

    private OutOfSpaceStats getOutOfSpaceStats(DestinationGuid destGuid) {
        // Are we out of space?
        final LocalStorageResult<OutOfSpaceStats> result = localStorageService.destinationDataGetOutOfSpaceStats(destGuid);
        // This value is optional and will be empty if not found.
        if (result.isPresent()) {
            return result.get();
        }
        return null;
    }

    private V3EngineStatsSummary.BackupSessionStatsSummary getBackupSessionStatsSummary(BackupSession backupSession, PlanUid planUid) {
        SessionStats stats = backupSession.getSessionStats();
        BackupSessionActiveStats activeStats = backupSession.getBackupSessionActiveStats();

        // The summary is keyed by the session's own id; the planUid parameter is used only to look
        // up the backup interval.
        V3EngineStatsSummary.BackupSessionStatsSummaryBuilder b = new V3EngineStatsSummary.BackupSessionStatsSummaryBuilder(backupSession.getId().getPlanUid(), backupSession.getId().getDestinationGuid());
        // Session stats and active stats feed separate builder fields. nextScheduledTime is the
        // last completed backup timestamp plus the plan's backup interval; for example, 1000 plus
        // an interval of 3600000 gives 3601000.
        b.active(stats.isActive())
                .numRemainingFiles(stats.getNumRemainingFilesToBackup())
                .numRemainingSourceBytes(stats.getNumRemainingSourceBytes())
                .numScheduledFiles(stats.getNumScheduledFiles())
                .numScheduledBytes(stats.getNumScheduledBytes())
                .lastBackupTimestamp(stats.getLastBackupTimestamp())
                .lastCompletedBackupTimestamp(stats.getLastCompletedBackupTimestamp())
                .nextBackupTimestamp(stats.getNextBackupTimestamp())
                .resumeTimestamp(stats.getResumeTimestamp())
                .sendRateInBytesPerSecond(activeStats.getSendRateInBytesPerSec())
                .completedRateInBytesPerSecond(activeStats.getSessionCompletedRateInBytesPerSec())
                .actualBytesSent(activeStats.getSessionActualBytesSent())
                .filesCompleted(activeStats.getSessionFilesCompleted())
                .sourceBytesCompleted(activeStats.getSessionSourceBytesCompleted())
                .nextScheduledTime(stats.getLastCompletedBackupTimestamp() + v3EngineSettingsService.getBackupInterval(planUid))
                .status(backupSession.getCurrentStatus())
                .sessionStopwatch(activeStats.getSessionStopwatch())
                .sendingFileTodoStats(activeStats.getSendingFileTodoStats())
                .analyzingFileTodoStats(activeStats.getAnalyzingFileTodoStats());
        return b.build();
    }
}
