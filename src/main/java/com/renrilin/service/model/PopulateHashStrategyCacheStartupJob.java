/*
 * Startup job that registers, for each target-computer usage in the social network model, its
 * archive hash strategy version with the static HashStrategyHandler, keyed by a BackupId built
 * from the usage's source and target GUIDs, and then saves the model. include returns true whether
 * or not the service is deauthorized.
 */
package com.renrilin.service.model;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.service.ServiceStartupJob;

import javax.inject.Inject;

public class PopulateHashStrategyCacheStartupJob implements ServiceStartupJob {
    private final IServiceModel model;

    @Inject
    public PopulateHashStrategyCacheStartupJob(IServiceModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        SocialNetworkModel social = model.getSocialNetworkModel();
        for (TargetComputerUsage usage : social.getTargetComputerUsages()) {
            // Argument order matters here: the source GUID comes first and the target GUID second.
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(usage.getSourceGuid(), usage.getTargetGuid()), usage.getArchiveHashStrategyVersion());
        }
        model.save();
    }

    @Override
    public boolean include(boolean deauth) {
        return true;
    }
}
