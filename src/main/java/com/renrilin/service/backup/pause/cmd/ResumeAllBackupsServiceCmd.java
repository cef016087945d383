/*
 * Text command handler that runs a ResumeAllBackupsCmd only when given no arguments; any argument
 * at all logs a warning and sets the usage error on the result.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ResumeAllBackupsServiceCmd extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(ResumeAllBackupsServiceCmd.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        switch(args.length) {
            case 0: {
                runtime.run(new ResumeAllBackupsCmd());
                break;
            }
            // Every nonzero count lands here, so passing even one argument resumes nothing.
            default: {
                log.warn("Unhandled number of arguments={}", args.length);
                result.setError(CPErrors.Command.USAGE);
                break;
            }
        }
    }
}
