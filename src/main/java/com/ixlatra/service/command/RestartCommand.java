/*
 * Logs the request and restarts the app; arguments are ignored and the result is left unset.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Restart LorbeTec Service.
 *
 */
public class RestartCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(RestartCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Restarting via service command");
        // The log line comes first so the restart request is recorded before the restart begins.
        app.restart();
    }

}
