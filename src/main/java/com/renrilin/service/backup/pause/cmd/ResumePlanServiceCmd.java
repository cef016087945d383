/*
 * Parses one numeric plan id from the command arguments and runs a resume-plan command for it
 * through the command runtime. Any other argument count sets the usage error on the result, and so
 * does an argument that is not a parseable long.
 */
package com.renrilin.service.backup.pause.cmd;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ResumePlanServiceCmd extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(ResumePlanServiceCmd.class);

    @Override
    public void execute(CommandResult result, String ... args) throws Exception {
        switch (args.length) {
        case 1:
            try {
                // For example, "42" becomes PlanUid.of(42L), while "abc" throws
                // NumberFormatException, which the catch below turns into the usage error.
                final PlanUid planUid = PlanUid.of(Long.parseLong(args[0]));
                runtime.run(new ResumePlanCmd(planUid));
            } catch (NumberFormatException e) {
                log.warn("Unable parse arguments", e);
                result.setError(CPErrors.Command.USAGE);
            }
            break;
        default:
            log.warn("Unhandled number of arguments={}", args.length);
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
