/*
 * Text command handler that turns its string arguments into a PauseAllBackupsCmd and hands it to
 * the inherited runtime. No arguments pause without a duration and one argument is read as
 * minutes. Any other count, or a number that fails to parse, logs a warning and sets the usage
 * error.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class PauseAllBackupsServiceCmd extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(PauseAllBackupsServiceCmd.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        switch(args.length) {
            case 0: {
                runtime.run(new PauseAllBackupsCmd());
                break;
            }
            case 1: {
                try {
                    // Long.parseLong accepts an optional sign, so "30" gives 30 and "-5" gives -5;
                    // "abc" or a value beyond the long range throws NumberFormatException and
                    // nothing is run.
                    Long durationMinutes = Long.parseLong(args[0]);
                    runtime.run(new PauseAllBackupsCmd(durationMinutes));
                } catch (NumberFormatException e) {
                    log.warn("Unable parse argument", e);
                    result.setError(CPErrors.Command.USAGE);
                    break;
                }
                break;
            }
            default: {
                log.warn("Unhandled number of arguments={}", args.length);
                result.setError(CPErrors.Command.USAGE);
                break;
            }
        }
    }
}
