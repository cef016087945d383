/*
 * Text command handler that parses a plan uid and an optional duration in minutes and runs a
 * PausePlanCmd built from them. One argument pauses the plan without a duration and two add the
 * duration. Zero or three or more arguments, or any argument that is not a valid long, log a
 * warning and set the usage error on the result.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class PausePlanServiceCmd extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(PausePlanServiceCmd.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        switch(args.length) {
            case 1: {
                try {
                    // E.g. "7" becomes PlanUid.of(7), while "seven" throws NumberFormatException
                    // and goes to the catch.
                    PlanUid planUid = PlanUid.of(Long.parseLong(args[0]));
                    runtime.run(new PausePlanCmd(planUid));
                } catch (NumberFormatException e) {
                    log.warn("Unable parse arguments", e);
                    result.setError(CPErrors.Command.USAGE);
                    break;
                }
                break;
            }
            case 2: {
                try {
                    PlanUid planUid = PlanUid.of(Long.parseLong(args[0]));
                    // The duration is not range-checked here, so zero or a negative value reaches
                    // PausePlanCmd as given.
                    Long durationMinutes = Long.parseLong(args[1]);
                    runtime.run(new PausePlanCmd(planUid, durationMinutes));
                } catch (NumberFormatException e) {
                    log.warn("Unable to parse arguments", e);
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
