package com.ixlatra.service.upgrade.platform;

import com.ixlatra.service.upgrade.UpgradeAuthorizedStorageProvider;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.win32.ProtectData;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.IEndpointIdentifierProvider;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.LinuxEndpointIdentifierProvider;
import com.renrilin.service.storage.MacEndpointIdentifierProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;

import javax.inject.Singleton;

public class PlatformUpgradeModule extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(PlatformUpgradeModule.class);

    private Module cryptoModule;


    public PlatformUpgradeModule(final Module cryptoModule) {
        this.cryptoModule = cryptoModule;
    }

    @Override
    protected void configure() {
        // Whatever the caller's crypto module binds becomes part of this injector and is available
        // to the bindings and provider below.
        install(cryptoModule);

        bind(AgentPaths.class).asEagerSingleton();
        bind(FileUtilityService.class).asEagerSingleton();
        bind(UpgradeAuthorizedStorageProvider.class).asEagerSingleton();
        bind(UpgradeUniversalStorageProvider.class).asEagerSingleton();
        bind(PlatformUpgradeObjectService.class).asEagerSingleton();
        // Upgrade classes depend on the interface; this routes them to a single, eagerly created
        // PlatformUpgradeFileUtility.
        bind(IPlatformUpgradeFileUtility.class).to(PlatformUpgradeFileUtility.class).asEagerSingleton();
    }

    /**
     * Singleton, so the protector and its key are created once per injector and shared by every
     * storage handle opened through UpgradeUniversalStorageProvider.
     */
    @Singleton
    @Provides
    private IProtectData getIProtectData() {
        if (SystemProperties.getOs() == Os.Windows) {
            return new ProtectData();
        }

        IEndpointIdentifierProvider endpointIdProvider = null;
        if (SystemProperties.getOs() == Os.Macintosh) {
            endpointIdProvider = new MacEndpointIdentifierProvider();
        } else if (SystemProperties.getOs() == Os.Linux) {
            endpointIdProvider = new LinuxEndpointIdentifierProvider();
        }

        if (endpointIdProvider != null) {
            // The key is derived from KeyGeneratorV2 together with this machine's endpoint
            // identifier, so it differs between the Mac and Linux providers.
            final LevelDbKeyProvider keyProvider = new LevelDbKeyProvider(new KeyGeneratorV2(), endpointIdProvider);
            return new LevelDbObfuscator(keyProvider.getKey());
        }

        // fall back to the legacy key when the OS is not recognized
        log.warn("Unable to determine data protector for {}", SystemProperties.getOs());
        // Reached for any operating system other than Windows, Macintosh and Linux.
        return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
    }
}
