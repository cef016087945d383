package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Deauthorize this computer.<br>
 * <br>
 * If the computer is connected and logged in to the CPC and reauthorization is requested, the request is forwarded to
 * the CPC; otherwise the computer is deauthorized locally. <br/>
 */
public class DeauthorizeCommand extends AServiceCommand {
    // ******************************************************
    // Members
    // ******************************************************
    
    private static final Logger log = LoggerFactory.getLogger(DeauthorizeCommand.class);

    // ******************************************************
    // ICommand Implementation
    // ******************************************************

    @Override
    public void execute(CommandResult result, String... aArg) throws Exception {

        // An upgrade in progress blocks both the local and the CPC path, so the command returns
        // only an error.
        if (app.isUpgrading()) {
            log.debug("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }

        // Both checks must hold. A peer connection that has not finished logging in to the CPC
        // falls through to local deauthorization.
        final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        // Without the reauthorize flag in the model, a connected computer is still deauthorized
        // locally.
        if (alreadyConnected && app.getModel().isReauthorize()) {
            // Let the CPC handle the reauthorization on a background thread.
            sendToCPC(result);
        } else {
            app.deauthorize(null, "Command 'deauthorize'");
        }
    }

    /**
     * Returns at once. The result only says the request was forwarded and never reports whether
     * the CPC accepted it.
     */
    private void sendToCPC(CommandResult result) {
        CPCDeauthorizeBlockingRequestor requestor = new CPCDeauthorizeBlockingRequestor(app, null, false, false);

        final Thread thread = new Thread(requestor);
        // A daemon thread, so a pending CPC request does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();

        result.setResult("Command forwarded to CPC.");
    }
}
