/*
 * Hands the injected migration restore service back as this API client command's result, and does
 * nothing else.
 */
package com.ixlatra.service.migration;

import com.renrilin.service.ApiClientCmd;
import com.google.inject.Inject;

public class GetMigrationRestoreServiceCmd extends ApiClientCmd<IMigrationRestoreService> {

    @Inject
    private IMigrationRestoreService migrationRestoreService;

    @Override
    public IMigrationRestoreService exec() {
        return this.migrationRestoreService;
    }
}
