/*
 * Command that reads the backup set to destination pairs from the service model's social network
 * model, logs them at debug and hands them to the pause service's pair-resuming method, returning
 * its result. It follows the same steps as the v3 pause command but resumes instead.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.backup.pause.IPauseBackupService;
import com.renrilin.service.backup.pause.PauseBackupResult;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;

public class ResumeAllV3BackupsCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    private static final Logger log = LoggerFactory.getLogger(ResumeAllV3BackupsCmd.class);

    @Inject
    private IPauseBackupService pauseBackupService;
    @Inject
    private IServiceModel serviceModel;

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // The model is read on each exec rather than at construction, so the pairs resumed are
        // those present at run time.
        SocialNetworkModel socialNetworkModel = serviceModel.getSocialNetworkModel();
        Map<BackupSetId, Set<DestinationGuid>> pairs = socialNetworkModel.getV3BackupSetDestinationPairs();
        log.debug("Resuming v3 backups. backups={}", pairs);
        return pauseBackupService.resumeBackupForBackupSetDestinationPairs(pairs);
    }
}
