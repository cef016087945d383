/*
 * Declares the "upgrade" CLI command. Its annotations bind it to UpgradeCommand, make it visible,
 * and give usage for check, dryRun, status and clean. They also require the admin.computer.update
 * permission.
 */
package com.ixlatra.service.command

import com.ixlatra.common.command.ICliCommandMapping
import com.ixlatra.common.command.annotation.Command
import com.ixlatra.common.command.annotation.CommandDescription
import com.ixlatra.common.command.annotation.CommandPermission
import com.ixlatra.common.command.annotation.CommandUsage
import com.lorbetec.service.checkupgrade.UpgradeCommand

interface AgentCommand : ICliCommandMapping {
    companion object {
        @Command(visible = true, cls = UpgradeCommand::class)
        @CommandUsage("upgrade check|dryRun|status|clean")
        @CommandDescription("Used to check for an agent upgrade.")
        @CommandPermission("admin.computer.update")
        const val CHECK_UPGRADE = "upgrade"
    }
}
