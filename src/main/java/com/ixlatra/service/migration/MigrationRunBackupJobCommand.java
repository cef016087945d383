/*
 * Starts a migration backup each time it executes; it ignores its arguments and result, and
 * discards the boolean returned by backup.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;

import javax.inject.Inject;

public class MigrationRunBackupJobCommand extends AServiceCommand {

    private final IMigrationService migrationService;

    @Inject
    public MigrationRunBackupJobCommand(IMigrationService service) {
        this.migrationService = service;
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        migrationService.backup();
    }
}
