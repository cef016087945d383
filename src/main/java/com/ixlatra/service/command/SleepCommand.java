/*
 * Sets the backup controller's system sleep check to a number of minutes, or resets it, based on
 * at most one argument.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class SleepCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(SleepCommand.class);

    /**
     * Sets the system sleep check to the number of minutes given on the command line.
     * No argument, "reset", zero or a negative value resets the sleep check.
     */
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reset")) {
                app.getBackupController().getSystemSleepCheck().reset();
            } else {
                try {
                    // A non-integer such as "10m", or a value outside int range, throws
                    // NumberFormatException. It is only logged as a warning, so the sleep check
                    // stays unchanged and the result carries no error.
                    final int min = Integer.parseInt(args[0]);
                    // Zero and negatives reset rather than set, so "0" and "-5" both act like
                    // "reset".
                    if (min > 0) {
                        app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                    } else {
                        app.getBackupController().getSystemSleepCheck().reset();
                    }
                } catch (NumberFormatException e) {
                    log.warn("Unable to set sleep minutes, " + e.getMessage(), e);
                }
            }
        } else if (args.length == 0) {
            app.getBackupController().getSystemSleepCheck().reset();
        } else {
            // Two or more arguments is the only case reported back as a usage error.
            result.setError(CPErrors.Command.USAGE);
        }

    }

}
