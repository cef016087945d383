package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * Disconnect this service from all peers, or only from the peer with the given guid.
 * 
 */
public class DisconnectCommand extends ClientBackupCommand {

    // ******************************************************
    // ICommand Implementation
    // ******************************************************

    public void execute(CommandResult result, String... arg) throws Exception {
        // The UI is told to close whether or not a disconnect happens.
        result.setCloseCommandUI(true);

        // No argument disconnects from every peer; one argument disconnects only that guid; two or
        // more arguments do nothing.
        if (arg.length == 0) {
            clientBackupApp.getPeer().disconnect();
        } else if (arg.length == 1) {
            // A non-numeric guid throws NumberFormatException before any disconnect.
            long guid = Long.parseLong(arg[0]);
            clientBackupApp.getPeer().disconnect(guid);
        }
    }
}
