/*
 * Opens universal storage for the upgrade process by passing the injected data protector, agent
 * paths and file permission service to UniversalStorageService.openForPlatformUpgrade. Each call
 * opens a new handle that the caller must close; the callers in this package do so with
 * try-with-resources.
 */
package com.ixlatra.service.upgrade.platform;

import com.renrilin.crypto.IProtectData;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import java.util.Objects;

import javax.inject.Inject;

/**
 * This injects the {@link IProtectData} implementation into {@link UniversalStorageService}.
 *
 */

public class UpgradeUniversalStorageProvider {
    private final IProtectData dataProtector;
    private final AgentPaths agentPaths;
    private final FilePermissionService filePermissionService;

    @Inject
    UpgradeUniversalStorageProvider(final IProtectData dataProtector,
            final AgentPaths agentPaths,
            final FilePermissionService filePermissionService) {
        // Null dependencies fail here, at construction, rather than when storage is first opened.
        this.dataProtector = Objects.requireNonNull(dataProtector);
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
    }

    public UniversalStorageService getUniversalStorage() throws Exception {
        // The default form uses the injected protector and passes true for requireAccessibleFlag.
        return getUniversalStorage(dataProtector, true);
    }

    /**
     * The parameter shadows the field, so this overload uses whatever protector is passed in, not
     * the injected one.
     */
    public UniversalStorageService getUniversalStorage(final IProtectData dataProtector, boolean requireAccessibleFlag) throws Exception {
        return UniversalStorageService.openForPlatformUpgrade(dataProtector, agentPaths, filePermissionService, requireAccessibleFlag);
    }
}
