/*
 * Builds the argument list for a USMT job. The list holds the executable, output directory, log
 * argument, an optional config argument, custom XML inputs, and custom arguments from config.
 * Backup and Import jobs differ in output directory, log location and the source of custom
 * arguments. In custom arguments, %NAME% references are replaced by environment values before the
 * arguments are split on spaces.
 */
package com.ixlatra.service.migration

import com.ixlatra.common.config.MigrationConfig
import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.model.IServiceModel
import com.renrilin.config.ConfigItem
import com.renrilin.io.FileUtilityService
import com.lorbetec.service.AgentPaths
import java.nio.file.Paths
import java.util.regex.Pattern
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils

class USMTArgumentsBuilder @Inject constructor(
        private val serviceModel: IServiceModel,
        private val serviceConfig: IServiceConfig,
        private val migrationUtilService: MigrationUtilService,
        private val fileUtilityService: FileUtilityService,
        private val agentPaths: AgentPaths
) {

    fun build(jobType: USMT.JobType,
              userProfileLoadStateArgs: String?): List<String> {
        // The executable is resolved under the configured USMT path using the job's own exe name.
        val exePath = MigrationService.Properties.USMT_PATH.value.resolve(jobType.exeName).toString()
        val outputDir = getOutputDirectory(jobType)
        // List order is the argument order. A null config argument is dropped by filterNotNull at
        // the end.
        return mutableListOf(
                exePath,
                outputDir,
                getLogFilePath(jobType, outputDir),
                getConfigArg()

        ).also {
            it.addAll(getCustomXmlArgs())
            it.addAll(getCustomProcessArgs(jobType, userProfileLoadStateArgs))
        }.filterNotNull()
    }

    /**
     * Backup logs go to the output directory; other jobs log to the agent log directory.
     */
    private fun getLogFilePath(jobType: USMT.JobType, outputDirectory: String): String {
        val logDirectory = if (jobType == USMT.JobType.Backup) outputDirectory else agentPaths.logDirectory.toString()
        // Produces, for example, "/l:" followed by the chosen directory joined with the job's log
        // file name.
        return "/l:" + Paths.get(logDirectory, jobType.logFileName).toString()
    }

    private fun getCustomProcessArgs(jobType: USMT.JobType, userProfileLoadStateArgs: String?): List<String> {
        val migrationConfig: MigrationConfig = serviceConfig.config.migrationConfig
        val customArgs = when (jobType) {
            USMT.JobType.Backup -> migrationConfig.migrationCmdLineArgsScanState.orEmpty()
            USMT.JobType.Import -> {
                // Profile load-state arguments come first, then the configured LoadState arguments
                // with a leading space. For example, "/a" and "/b" give "/a /b". If the profile
                // arguments are null, the leading space is removed by the trim below.
                userProfileLoadStateArgs.orEmpty() + migrationConfig.migrationCmdLineArgsLoadState.orEmpty(" ")
            }
        }
        return when {
            // A blank string yields no arguments, rather than a single empty one.
            customArgs.isBlank() -> {
                listOf<String>()
            }
            else -> {
                val interpolatedTrimmed = getEnvValues(customArgs).trim()
                // Split on each single space, so "/v:5 /c" becomes ["/v:5", "/c"].
                interpolatedTrimmed.split(" ")
            }
        }
    }

    private fun getCustomXmlArgs(): List<String> {
        // Blank paths are skipped; each remaining path becomes an "/i:" argument, in the model's
        // order.
        return serviceModel.migrationCustomConfigFilesPaths.filter { it.isNotBlank() }.map { "/i:$it" }
    }

    private fun getConfigArg(): String? {
        return serviceModel.migrationCoreConfigFilePath?.let {
            // A null or blank path yields null, and build then drops that entry.
            if (StringUtils.isNotBlank(it)) "/config:$it" else null
        }
    }

    /**
     * Backups use a generated output path; other jobs use the parent directory of the restore path.
     */
    private fun getOutputDirectory(jobType: USMT.JobType): String {
        val outputDir = if (jobType == USMT.JobType.Backup) {
            migrationUtilService.generateBackupOutputPath()
        } else {
            // Import uses the directory that contains the restore path.
            fileUtilityService.newFile(migrationUtilService.restorePath).parentFile.absolutePath
        }
        return Paths.get(outputDir).toString()
    }

    /**
     * Search the given string for substrings surrounded by %
     * and replace them with system environment variables of
     * the same name.
     *
     * @param s
     * The input string, possibly containing environment
     * variable references.
     * @return The translated string
     */
    private fun getEnvValues(s: String): String {
        var s = s
        // Non-greedy, so "%A%x%B%" matches "%A%" and "%B%" separately rather than one span.
        val p = Pattern.compile("%(.*?)%")
        // The matcher scans the original string, so replacements made below do not affect which
        // matches are found.
        val m = p.matcher(s)
        while (m.find()) {
            val n = m.groupCount()
            // groupCount is 1 for this pattern, so only group 0, the whole "%NAME%" match, is
            // used.
            for (i in 0 until n) {
                val cur = m.group(i) ?: continue
                val key = cur.substring(1, cur.length - 1)
                // Unset variables leave their reference unchanged.
                val attr = System.getenv(key) ?: continue
                // This replaces every occurrence. For example, "%TEMP%\out" with TEMP=C:\t becomes
                // "C:\t\out".
                s = s.replace(cur, attr)
            }
        }
        return s
    }

    private fun ConfigItem<String>.orEmpty(prefix: String = ""): String {
        // An item with no value yields an empty string with no prefix.
        return if (this.hasValue()) "$prefix${this.value}" else ""
    }

}
