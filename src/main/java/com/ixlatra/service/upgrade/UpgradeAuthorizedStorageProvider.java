/*
 * Opens authorized storage for a platform upgrade by handing a data protector, the agent paths and
 * the file permission service to AuthorizedStorageService.openForPlatformUpgrade. The no-argument
 * method uses the injected protector and requires accessibility; the overload lets a caller choose
 * both.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.crypto.IProtectData;
import com.renrilin.service.storage.AuthorizedStorageService;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;

import java.util.Objects;

import javax.inject.Inject;

public class UpgradeAuthorizedStorageProvider {

    private final IProtectData dataProtector;
    private final AgentPaths agentPaths;
    private final FilePermissionService filePermissionService;

    /**
     * Each dependency is checked with requireNonNull, so a null injection fails at construction
     * rather than on first use.
     */
    @Inject
    UpgradeAuthorizedStorageProvider(IProtectData dataProtector, AgentPaths agentPaths, FilePermissionService filePermissionService) {
        this.dataProtector = Objects.requireNonNull(dataProtector);
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
    }

    public AuthorizedStorageService getAuthorizedStorage() throws Exception {
        // Open authorized storage with the injected protector, requiring the file to be accessible.
        return getAuthorizedStorage(dataProtector, true);
    }

    /**
     * Exceptions from openForPlatformUpgrade propagate unchanged to the caller.
     */
    public AuthorizedStorageService getAuthorizedStorage(IProtectData dataProtector, boolean requireAccessibleFlag) throws Exception {
        return AuthorizedStorageService.openForPlatformUpgrade(dataProtector, agentPaths, filePermissionService,
            requireAccessibleFlag);
    }

}
