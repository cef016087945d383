package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;

import java.util.List;

import javax.inject.Inject;

/**
 * Runs a typed, comma-separated command line. Each command's own authorization is checked by the
 * executor.
 */
@NoAuthRequired
public class CliApiCmd extends ApiClientCmd<List<CommandResult>> {

    private final String commandFlat;

    @Inject
    private CliExecutor cliExecutor;

    public CliApiCmd(String commandFlat) {
        this.commandFlat = commandFlat;
    }

    @Override
    public List<CommandResult> exec() {
        return cliExecutor.runAll(commandFlat);
    }
}
