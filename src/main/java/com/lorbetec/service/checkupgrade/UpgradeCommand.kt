/*
 * Runs one of four upgrade maintenance options named in the arguments: a dry run, a check, a
 * status report or a cleanup. The first three turn the result from CheckUpgradeService into
 * pretty-printed JSON with Gson's non-executable prefix; cleanup reports the result of deleting
 * files.
 */
package com.lorbetec.service.checkupgrade

import com.ixlatra.common.command.CommandResult
import com.ixlatra.common.command.CommandUsageException
import com.ixlatra.service.command.AServiceCommand
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.AgentPaths
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import javax.inject.Inject

class UpgradeCommand @Inject constructor(
    private val checkUpgradeService: CheckUpgradeService,
    private val agentPaths: AgentPaths,
    private val fileUtilityService: AgentFileUtilityService,
) : AServiceCommand() {

    override fun execute(result: CommandResult, vararg args: String) {
        val gson: Gson = GsonBuilder().setPrettyPrinting().generateNonExecutableJson().create()
        // Options are tested in this order and only the first match runs, so an argument list
        // holding both dryRun and check does only the dry run.
        if (isOption("dryRun", *args)) {
            result.setResult(gson.toJson(checkUpgradeService.dryRun()))
        } else if (isOption("check", *args)) {
            // Check runs the upgrade check first and then reports the status that run left.
            checkUpgradeService.run()
            result.setResult(gson.toJson(checkUpgradeService.status()))
        } else if (isOption("status", *args)) {
            result.setResult(gson.toJson(checkUpgradeService.status()))
        } else if (isOption("clean", *args)) {
            // Cleanup first removes files in the system temp directory whose names start with
            // "c42." and end with ".dl", then clears the upgrade directory.
            fileUtilityService.newFile(SystemProperties.getTempDir()).let { tempDir ->
                fileUtilityService.listFiles(tempDir) { file ->
                    file.isFile && file.name.startsWith("c42.") && file.name.endsWith(".dl")
                }
            }.forEach { file ->
                fileUtilityService.deleteAll(file)
            }
            result.setResult(fileUtilityService.deleteAll(agentPaths.upgradeDirectory.toFile(), true, false))
        } else {
            // Any other option, or none, is a usage error.
            throw CommandUsageException()
        }
    }
}
