/*
 * Returns descriptions of the commands declared by the ServiceCommand and EngineCommand
 * interfaces, ordered by name through the TreeMap. Hidden commands are included only when the
 * first argument is "all", ignoring case, and the process runs in a development environment.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.renrilin.engine.diag.EngineCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

@NoAuthentication
public class HelpCommand extends AServiceCommand {

    public interface Argument {
        String ALL = "all";
    }

    @Override
    public void execute(CommandResult result, String... arg) throws Exception {
        boolean all = arg.length > 0 && Argument.ALL.equalsIgnoreCase(arg[0]);

        Collection<CommandInfo> cmds = new ArrayList<>();
        Map<String, CommandInfo> cmdMap = new TreeMap<>();

        CliExecutor.addCommandsFromInterface(cmdMap, ServiceCommand.class, false);
        CliExecutor.addCommandsFromInterface(cmdMap, EngineCommand.class, false);

        Collection<CommandInfo> values = cmdMap.values();

        for (CommandInfo cmd : values) {

            // Outside a development environment "all" has no effect and only visible commands are
            // returned.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                cmds.add(cmd);
            }
        }
        result.setResult(cmds);
    }
}
