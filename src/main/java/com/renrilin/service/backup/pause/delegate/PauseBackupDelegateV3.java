/*
 * Pauses and resumes backups for the V3 engine. Each backup-set and target-computer pair is mapped
 * to its backup sessions through the service's social network model, and the action is applied to
 * every session found. Pause hands the duration to the session controller, while resume schedules
 * each matched session to run now.
 */
package com.renrilin.service.backup.pause.delegate;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class PauseBackupDelegateV3 implements IPauseBackupDelegate {
    private static final Logger log = LoggerFactory.getLogger(PauseBackupDelegateV3.class);

    private final BackupSessionControllerService backupSessionController;
    private final IServiceModel serviceModel;

    @Inject
    public PauseBackupDelegateV3(BackupSessionControllerService backupSessionController, IServiceModel serviceModel) {
        this.backupSessionController = backupSessionController;
        this.serviceModel = serviceModel;
    }

    @Override
    public void pauseBackup(BackupSetId backupSetId, ComputerGuid targetComputerGuid, long durationMinutes) {
        log.debug("Pause requested for backupSetId={}, targetComputerGuid={} durationMinutes={}",
                backupSetId, targetComputerGuid, durationMinutes);

        SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        // When no session matches the pair, the loop does nothing and nothing is logged beyond the
        // debug line above.
        Set<BackupSessionId> backupSessionIds = socialNetwork.getBackupSessionIdsForBackupSetAndComputer(backupSetId, targetComputerGuid);
        for (BackupSessionId backupSessionId : backupSessionIds) {
            // Every matched session gets the same Duration, so a 5-minute request pauses all of
            // them for 5 minutes.
            backupSessionController.pause(backupSessionId, Duration.ofMinutes(durationMinutes));
        }
    }

    @Override
    public void resumeBackups(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap, boolean force) {
        // The force flag is only logged here, so resume behaves the same whether or not it is set.
        log.debug("Resume requested for backupSetTargetMap={} force={}", backupSetTargetMap, force);

        SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        for(Map.Entry<BackupSetId, Set<ComputerGuid>> entry : backupSetTargetMap.entrySet()) {
            BackupSetId backupSetId = entry.getKey();
            Set<ComputerGuid> targetComputers = entry.getValue();
            for (ComputerGuid targetComputer : targetComputers) {
                // Sessions are looked up again for each pair, and a pair with no sessions is
                // skipped silently.
                Set<BackupSessionId> backupSessionIds = socialNetwork.getBackupSessionIdsForBackupSetAndComputer(backupSetId, targetComputer);
                for (BackupSessionId backupSessionId : backupSessionIds) {
                    log.debug("Scheduling backup for backupSessionId={}", backupSessionId);
                    backupSessionController.scheduleNow(backupSessionId, Optional.empty());
                }
            }
        }
    }
}
