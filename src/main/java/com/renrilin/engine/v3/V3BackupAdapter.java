/*
 * Answers backup-layer queries by delegating to an injected BackupManager: client readiness,
 * backup set configs, licensing and traffic-shaping listeners. The service config lookup casts
 * that manager to BackupController, so it only works when the injected instance is of that type. A
 * static helper maps an archive-root file id to the plan's root id and passes every other id
 * through.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.net.ITrafficShapingListener;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Optional;

public class V3BackupAdapter implements IBackupLayerAdapter {

    private final BackupManager backupMgr;

    /**
     * Guice supplies the manager; the constructor is package-private, so other packages obtain
     * instances through injection.
     */
    @Inject
    V3BackupAdapter(BackupManager backupMgr) {
        this.backupMgr = backupMgr;
    }

    @Override
    public boolean isBackupReady(long sourceGuid, long targetGuid) {
        IBackupClient backupClient = backupMgr.getBackupClient(sourceGuid, targetGuid);
        // A missing client for the source and target pair counts as not ready, rather than causing
        // an error.
        return backupClient != null && backupClient.isBackupReady();
    }

    @Override
    public Optional<BackupSetConfig> getBackupSetConfigById(long backupSetId) {
        return backupMgr.getConfig().backupSets.getBackupSetById(backupSetId);
    }

    @Override
    public Collection<BackupSetConfig> getBackupSetConfigs() {
        // Returns the backupSets values collection directly, with no copy made here.
        return backupMgr.getConfig().backupSets.values();
    }

    @Override
    public BackupConfig getBackupConfig() {
        return backupMgr.getConfig();
    }

    @Override
    public ServiceConfig getServiceConfig() {
        // The cast throws ClassCastException if the injected manager is not a BackupController.
        return ((BackupController) backupMgr).getApp().getConfig();
    }

    @Override
    public boolean isBackupLicenseValid() {
        ILicense license = backupMgr.getLicense();
        // A null license is treated as invalid.
        if (license == null) {
            return false;
        } else {
            // Both the BACKUP and HOSTED permissions must be granted; either one alone gives
            // false.
            return license.isAuthorized(Permissions.Backup.BACKUP) && license.isAuthorized(Permissions.Backup.HOSTED);
        }
    }

    //used to allow V1 code to get a V3 id from a V1 fileId
    public static FileId getV3FileId(FileId fileId, PlanUid planUid) {
            // Only an archive-root id is swapped for the plan root id. The parameter is
            // reassigned, and the FileId passed in is not modified.
            if (fileId.isArchiveRoot()) {
                fileId = FileId.getFileIdRoot(planUid);
            }

        return fileId;

    }

    @Override
    public boolean addTrafficShapingListener(ITrafficShapingListener trafficShapingListener) {
        // Passes the manager's boolean result through unchanged.
        return backupMgr.addTrafficShapingListener(trafficShapingListener);
    }

    @Override
    public boolean removeTrafficShapingListener(ITrafficShapingListener trafficShapingListener) {
        return backupMgr.removeTrafficShapingListener(trafficShapingListener);
    }
}
