package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;

import javax.inject.Inject;

/**
 * Whether a typed command line needs an authorized caller: true unless every command in it is
 * marked NoAuthentication.
 */
@NoAuthRequired
public class CliCheckAuthorizedApiCmd extends ApiClientCmd<Boolean> {

    private final String commandFlat;

    @Inject
    private CliExecutor cliExecutor;

    public CliCheckAuthorizedApiCmd(String commandFlat) {
        this.commandFlat = commandFlat;
    }

    @Override
    public Boolean exec() {
        for (CommandResult result : cliExecutor.preprocessCommands(commandFlat)) {
            if (result.getError() != null) {
                return true;
            }
            CommandInfo cmd = result.getCommand();
            try {
                Class<?> cls = cmd.getCls() == null ? Class.forName(cmd.getImpl()) : cmd.getCls();
                if (!cls.isAnnotationPresent(NoAuthentication.class)) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                return true;
            }
        }
        return false;
    }
}
