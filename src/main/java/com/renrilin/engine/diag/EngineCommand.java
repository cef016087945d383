/*
 * Declares four hidden, admin-only remote CLI commands as annotated string constants; interface
 * fields are implicitly public, static and final. Each constant's value equals the keyword in its
 * @CommandUsage, and its @RemoteCommand impl names the class that runs the command.
 */
package com.renrilin.engine.diag;

import com.ixlatra.common.command.ICliCommandMapping;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

public interface EngineCommand extends ICliCommandMapping {
    /**
     * Its usage string takes no arguments, unlike the path and config-dump commands below.
     */
    @RemoteCommand(impl = "com.renrilin.engine.v3.cli.commands.TraverseLFVCommand", visible = false)
    @CommandUsage("engine.v3.private.lfv.traverse")
    @CommandDescription("Performs LFV traversal phase of a V3 scan.  Will resume when it's possible.")
    @CommandPermission("admin")
    static final String ENGINE_V3_LFV_TRAVERSAL = "engine.v3.private.lfv.traverse";

    @RemoteCommand(impl = "com.renrilin.engine.v3.cli.commands.RemoveFromLFVCommand", visible = false)
    @CommandUsage("engine.v3.private.lfv.remove")
    @CommandDescription("Removes a file path from the LFV.")
    @CommandPermission("admin")
    static final String ENGINE_V3_LFV_REMOVE_FROM = "engine.v3.private.lfv.remove";

    /**
     * The one V3 command whose usage takes an argument, the path to analyze.
     */
    @RemoteCommand(impl = "com.renrilin.engine.v3.cli.commands.PathAnalyzeCommand", visible = false)
    @CommandUsage("engine.v3.private.path.analyze <path>")
    @CommandDescription("Analyzes the supplied path, and print out its selection and exclusion status for each plan.")
    @CommandPermission("admin")
    static final String ENGINE_V3_ANALYZE_PATH = "engine.v3.private.path.analyze";

    /**
     * Unlike the three V3 commands, its impl lives in a different package; it takes a target
     * directory.
     */
    @RemoteCommand(impl = "com.ixlatra.service.command.DumpServiceConfigCommand", visible = false)
    @CommandUsage("private.service.config.dump <targetDir>")
    @CommandDescription("Write the service config to disk in the given directory.")
    @CommandPermission("admin")
    static final String CONFIG_DUMP = "private.service.config.dump";
}
