package com.renrilin.backup;

import com.ixlatra.common.backup.BackupComputer;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.backup.manifest.target.ArchiveMaintenanceManager;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.throttle.IThrottlerService;

import java.util.function.Supplier;

/**
 * What a {@link BackupManager} is built from. The peer layer, archive maintenance manager, volume
 * watcher, crypto fallback and source code exclusions serve archives this computer holds for others, which a V3
 * agent does not have; they are kept as given.
 */
public class BackupManagerContext {

    private final PeerLayer peerLayer;
    private final BackupComputer self;
    private final BackupConfig config;
    private final ArchiveMaintenanceManager archiveMaintenanceManager;
    private final VolumeWatcher volumeWatcher;
    private final IBackupClientFactory clientFactory;
    private final Supplier<IShadowFileProvider> shadowFileProvider;
    private final Supplier<IThrottlerService> throttlerService;
    private final ICode42CryptoFallback cryptoFallback;
    private final Supplier<SourceCodeExclusionService> sourceCodeExclusionService;

    public BackupManagerContext(PeerLayer peerLayer, BackupComputer self, BackupConfig config,
            ArchiveMaintenanceManager archiveMaintenanceManager, VolumeWatcher volumeWatcher, IBackupClientFactory clientFactory,
            Supplier<IShadowFileProvider> shadowFileProvider, Supplier<IThrottlerService> throttlerService,
            ICode42CryptoFallback cryptoFallback, Supplier<SourceCodeExclusionService> sourceCodeExclusionService) {
        this.peerLayer = peerLayer;
        this.self = self;
        this.config = config;
        this.archiveMaintenanceManager = archiveMaintenanceManager;
        this.volumeWatcher = volumeWatcher;
        this.clientFactory = clientFactory;
        this.shadowFileProvider = shadowFileProvider;
        this.throttlerService = throttlerService;
        this.cryptoFallback = cryptoFallback;
        this.sourceCodeExclusionService = sourceCodeExclusionService;
    }

    public BackupComputer getSelf() {
        return self;
    }

    public BackupConfig getConfig() {
        return config;
    }

    public IBackupClientFactory getClientFactory() {
        return clientFactory;
    }

    public Supplier<IShadowFileProvider> getShadowFileProvider() {
        return shadowFileProvider;
    }

    public Supplier<IThrottlerService> getThrottlerService() {
        return throttlerService;
    }
}
