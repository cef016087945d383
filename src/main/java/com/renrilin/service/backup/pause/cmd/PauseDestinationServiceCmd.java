/*
 * Text command handler that parses a destination guid and an optional duration in minutes from its
 * arguments and runs a PauseDestinationCmd built from them. One argument pauses with no duration
 * and two add the duration. Any other count, or an argument that is not a valid long, logs a
 * warning and marks the result with the usage error.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class PauseDestinationServiceCmd extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(PauseDestinationServiceCmd.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        switch(args.length) {
            case 1: {
                try {
                    // The first argument must parse as a long; e.g. "42" becomes
                    // DestinationGuid.of(42).
                    DestinationGuid destinationGuid = DestinationGuid.of(Long.parseLong(args[0]));
                    runtime.run(new PauseDestinationCmd(destinationGuid));
                } catch (NumberFormatException e) {
                    log.warn("Unable parse arguments", e);
                    result.setError(CPErrors.Command.USAGE);
                    break;
                }
                break;
            }
            case 2: {
                try {
                    DestinationGuid destinationGuid = DestinationGuid.of(Long.parseLong(args[0]));
                    // Both values are parsed before the command is built, so if either fails
                    // nothing runs and only the usage error is set; e.g. arguments "42" and "x"
                    // fail on this second parse.
                    Long durationMinutes = Long.parseLong(args[1]);
                    runtime.run(new PauseDestinationCmd(destinationGuid, durationMinutes));
                } catch (NumberFormatException e) {
                    log.warn("Unable to parse arguments", e);
                    result.setError(CPErrors.Command.USAGE);
                    break;
                }
                break;
            }
            // Reached for zero arguments and for three or more.
            default: {
                log.warn("Unhandled number of arguments={}", args.length);
                result.setError(CPErrors.Command.USAGE);
                break;
            }
        }
    }
}
