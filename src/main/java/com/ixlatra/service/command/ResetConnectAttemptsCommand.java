package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.PeerLayer;

/**
 * ResetConnectAttemptsCommand clears the connection attempts for all destinations.
 * That way we can generate new connections manually. This is useful when
 * debugging connection issues.
 *
 */
public class ResetConnectAttemptsCommand extends ClientBackupCommand {

    private static final Logger log = LoggerFactory.getLogger(ResetConnectAttemptsCommand.class);

    public void execute(CommandResult result, String... args) throws Exception {
        PeerLayer peer = clientBackupApp.getPeer().getPeer();
        // When the peer layer is null, nothing is reset and nothing is logged, and the command
        // still reports no error.
        if (peer != null) {
            log.info("resetConnectAttempts Resetting connection attempts");
            peer.getPeerGroup().resetConnectAttempts();
        }
    }

}
