/*
 * Command that reads the current backup set to destination pairs from the service model's social
 * network model and hands them to the pause service's pair-pausing method, returning its result.
 * Each map entry ties one backup set id to a set of destination guids, and the whole map is logged
 * at debug before the call.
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

public class PauseAllV3BackupsCmd extends ApiClientCmd<PauseBackupResult<Set<BackupSetId>>> {

    private static final Logger log = LoggerFactory.getLogger(PauseAllV3BackupsCmd.class);

    @Inject
    private IPauseBackupService pauseBackupService;
    @Inject
    private IServiceModel serviceModel;

    @Override
    public PauseBackupResult<Set<BackupSetId>> exec() {
        // The model is read on every exec, so the pairs come from the state at run time, not at
        // construction.
        SocialNetworkModel socialNetworkModel = serviceModel.getSocialNetworkModel();
        Map<BackupSetId, Set<DestinationGuid>> pairs = socialNetworkModel.getV3BackupSetDestinationPairs();
        log.debug("Pausing v3 backups. backups={}", pairs);
        return pauseBackupService.pauseBackupSetDestinationPairs(pairs);
    }
}
