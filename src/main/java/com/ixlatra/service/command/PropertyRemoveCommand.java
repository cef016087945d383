/*
 * Removes one named property by running PropertyRemoveApiCmd on the runtime. A missing first
 * argument, or one that is blank after Validate.filter, gives a USAGE error and runs nothing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.service.app.PropertyRemoveApiCmd;
import com.renrilin.utils.Validate;

import org.apache.commons.lang3.StringUtils;

public class PropertyRemoveCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        final String name = Validate.filter(args[0]);

        // Blankness is tested on the filtered value, not the raw argument.
        if (StringUtils.isBlank(name)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        final PropertyRemoveApiCmd c = new PropertyRemoveApiCmd(name);
        runtime.run(c);
    }

}
