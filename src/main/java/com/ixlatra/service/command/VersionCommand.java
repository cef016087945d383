/*
 * Returns the application version string, or echoes back a numeric argument; main runs the command
 * against a CommandResult and prints the outcome.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;

@NoAuthentication
public class VersionCommand extends ACommonCommand {

    public VersionCommand() {
        // empty
    }

    public void execute(CommandResult result, String... args) throws Exception {
        try {
            if (args.length > 0) {
                // A non-numeric argument throws NumberFormatException, which becomes a usage
                // error; arguments after the first are ignored.
                long version = Long.valueOf(args[0]);
                result.setResult(version);
            } else {
                result.setResult(CPVersion.asString());
            }
        } catch (final NumberFormatException e) {
            result.setUsageError();
        }

    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            args = new String[]{"1244688987125"};
        }
        final CommandInfo ci = new CommandInfo("version");
        final CommandResult cr = new CommandResult(ci, args);
        new VersionCommand().execute(cr, args);
        if (cr.isSuccess()) {
            System.out.println(cr.getResult());
        } else if (cr.getError().equals(CPErrors.Command.USAGE)) {
            System.out.println(cr.getCommandUsage());
        } else {
            System.out.println("ERROR: " + cr.getError().toString());
        }
    }

}
