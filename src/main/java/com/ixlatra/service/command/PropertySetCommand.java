/*
 * Sets a property by running PropertySetApiCmd with a name, a value and a persist flag. Only the
 * three names in the allow-list are accepted. Both name and value pass through Validate.filter,
 * and a SAVE option found by isOption makes the change persist.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.migration.MigrationService;
import com.ixlatra.service.peer.BackupTargetReconnectOnNetworkInterfaceChangesService;
import com.renrilin.service.app.PropertySetApiCmd;
import com.renrilin.utils.SystemProperty;
import com.renrilin.utils.Validate;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PropertySetCommand extends AServiceCommand {
    // only these properties may be set through this command
    private static final List<String> allowedProperties =
            List.of(MigrationService.Properties.USMT_PATH.getPropertyName(),
                    SystemProperty.PREFER_IP4.getPropertyName(),
                    BackupTargetReconnectOnNetworkInterfaceChangesService.Properties.BACKUP_TARGET_RECONNECT_THROTTLE_IN_MINUTES.getPropertyName());

    /**
     * The constant's name is the option text isOption looks for.
     */
    private enum Option {
        SAVE
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Name and value are both required, so fewer than two arguments is a usage error.
        if (args.length < 2) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // The flag is read first but only used once name and value pass every check.
        boolean persist = isOption(Option.SAVE.name(), args);

        final String name = Validate.filter(args[0]);
        final String value = Validate.filter(args[1]);

        if (StringUtils.isBlank(name) || StringUtils.isBlank(value)) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // List.contains uses equals on the filtered name, so only an exact, case-sensitive match
        // with an entry is allowed; anything else gets BLOCKED_PROPERTY.
        if (!allowedProperties.contains(name)) {
            result.setError(CPErrors.Command.BLOCKED_PROPERTY);
            return;
        }

        final PropertySetApiCmd c = new PropertySetApiCmd(name, value, persist);
        runtime.run(c);
    }

}
