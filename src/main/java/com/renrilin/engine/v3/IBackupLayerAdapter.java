package com.renrilin.engine.v3;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.net.ITrafficShapingListener;

import java.util.Collection;
import java.util.Optional;

/**
 * Acts as an adapter between the legacy backup layer and the
 * V3 backup pipeline.
 */
public interface IBackupLayerAdapter {

    /**
     * Checks if the backup is ready for a specific backup set
     * @param tokenId backup set token id
     * @param deviceId destination device guid
     * @return true if the backup is ready
     */
    public boolean isBackupReady(long tokenId, long deviceId);

    /**
     * Empty when no backup set config has this id.
     */
    public Optional<BackupSetConfig> getBackupSetConfigById(long backupSetId);

    public Collection<BackupSetConfig> getBackupSetConfigs();

    public BackupConfig getBackupConfig();

    public ServiceConfig getServiceConfig();

    /**
     * Paired with removeTrafficShapingListener, and each call returns a boolean result.
     */
    public boolean addTrafficShapingListener(ITrafficShapingListener listener);

    public boolean removeTrafficShapingListener(ITrafficShapingListener listener);

    public boolean isBackupLicenseValid();
}
