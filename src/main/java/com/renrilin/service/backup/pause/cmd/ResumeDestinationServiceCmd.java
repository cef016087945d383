/*
 * Text command handler that parses exactly one argument as a destination guid and runs a
 * ResumeDestinationCmd for it. Any other argument count, or an argument that is not a valid long,
 * logs a warning and sets the usage error on the result.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ResumeDestinationServiceCmd extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(ResumeDestinationServiceCmd.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        switch(args.length) {
            case 1: {
                try {
                    // E.g. "42" resumes DestinationGuid.of(42), while "42" and "10" go to the
                    // default branch because no duration is accepted.
                    DestinationGuid destinationGuid = DestinationGuid.of(Long.parseLong(args[0]));
                    runtime.run(new ResumeDestinationCmd(destinationGuid));
                } catch (NumberFormatException e) {
                    log.warn("Unable parse arguments", e);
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
