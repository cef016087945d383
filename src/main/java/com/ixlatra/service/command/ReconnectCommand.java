/*
 * Reconnects every peer when there are no arguments, or one peer whose GUID is parsed from a
 * single argument. A non-numeric GUID throws NumberFormatException, and extra arguments do
 * nothing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

public class ReconnectCommand extends ClientBackupCommand {

    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            clientBackupApp.getPeer().reconnectAll();
        } else if (args.length == 1) {
            final long guid = Long.parseLong(args[0]);
            clientBackupApp.getPeer().reconnect(guid);
        }
    }

}
