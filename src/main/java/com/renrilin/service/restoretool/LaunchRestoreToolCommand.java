/*
 * Service command that runs GetRestoreToolProxyCmd for its user through the app runtime, supplying
 * a callback that only logs completion.
 */
package com.renrilin.service.restoretool;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class LaunchRestoreToolCommand extends AServiceCommand {

    static final Logger log = LoggerFactory.getLogger(LaunchRestoreToolCommand.class);
    final String userName;

    public LaunchRestoreToolCommand(String userName) {
        this.userName = userName;
    }

    @Override
    public void execute(CommandResult result, String... args) throws CommandUsageException {
        GetRestoreToolProxyCmd cmd = new GetRestoreToolProxyCmd(userName, newProxy ->
                log.info("Launch restore tool complete."));
        // A non-null proxy is reported as the tool already running; when the result is null, the
        // command result is left unset.
        RestoreToolProxy proxy = app.getRuntime().run(cmd);
        if (proxy != null) {
            result.setResult("Restore tool is already running");
        }
    }
}
