package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.service.peer.AuthorityReconnectApiCmd;

/**
 * Reconnects to the authority and waits for a period of time for re-authentication to occur.
 */
public class ReconnectAuthorityCommand extends AServiceCommand {

    private static final int WAIT_FOR_REAUTH_IN_SECONDS = 30;

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Asks the UI to close, then waits for re-authentication for WAIT_FOR_REAUTH_IN_SECONDS
        // (30 seconds).
        result.setCloseCommandUI(true);
        runtime.run(new AuthorityReconnectApiCmd().waitForReauth(WAIT_FOR_REAUTH_IN_SECONDS));
    }

}
