/*
 * Runs at service startup to check whether a pending upgrade took effect, by comparing the running
 * version and build with the upgrade version and build stored in config. It first deletes leftover
 * .tmp files in the upgrade directory. On a match it clears the stored failure. On a mismatch it
 * records a failure, waits for an error file that may hold a numeric code, logs the result and
 * removes downloaded upgrades. Either way it then clears the upgrade fields, persists config,
 * removes the three patch alerts and saves the model.
 */
package com.ixlatra.service.upgrade

import com.ixlatra.common.CPVersionService
import com.ixlatra.common.alert.ApplyingPatchAlert
import com.ixlatra.common.alert.DownloadingPatchAlert
import com.ixlatra.common.alert.PatchFailedAlert
import com.ixlatra.service.IServiceConfig
import com.ixlatra.service.model.IServiceModel
import com.renrilin.exception.DebugException
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.ServiceStartupJob
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.AgentPaths
import java.time.Duration
import javax.inject.Inject

/**
 * Evaluates if the last upgrade to the client was successful and records the upgrade's failure state.
 * Also clears service alerts associated with an upgrade.
 */
class AfterUpgradeStartupJob : ServiceStartupJob {
    private val configProvider: IServiceConfig
    private val upgradeStateRepository: UpgradeStateRepository
    private val downloadManager: DownloadManager
    private val serviceModel: IServiceModel
    private val versionService: CPVersionService
    private val fileUtilityService: AgentFileUtilityService
    private val agentPaths: AgentPaths
    private val systemProperties: SystemPropertiesService

    @Inject
    constructor(
        configProvider: IServiceConfig,
        upgradeStateRepository: UpgradeStateRepository,
        downloadManager: DownloadManager,
        serviceModel: IServiceModel,
        versionService: CPVersionService,
        fileUtilityService: AgentFileUtilityService,
        agentPaths: AgentPaths,
        systemProperties: SystemPropertiesService
    ) {
        this.configProvider = configProvider
        this.upgradeStateRepository = upgradeStateRepository
        this.downloadManager = downloadManager
        this.serviceModel = serviceModel
        this.versionService = versionService
        this.fileUtilityService = fileUtilityService
        this.agentPaths = agentPaths
        this.systemProperties = systemProperties
    }

    override fun run() {
        val currentVersion = versionService.versionNumber
        val currentBuildNumber = versionService.buildNumber

        val config = configProvider.getConfig()
        // A null value becomes 0, which sends the job down the skip branch below.
        val upgradeVersion = config.servicePeer.upgradeVersion.value ?: 0L
        val upgradeBuildNumber =
            config.servicePeer.upgradeBuildNumber.value ?: 0L

        // clean up leftover temp files in the upgrade directory
        fileUtilityService.deleteFiles(agentPaths.upgradeDirectory.toFile(), ".*\\.tmp")

        // Both numbers must be positive. For example, version 7 with a null build gives build 0,
        // so nothing is compared, cleared or persisted.
        if (upgradeVersion > 0 && upgradeBuildNumber > 0) {
            // the upgrade succeeded if the running version matches the expected one
            if (upgradeVersion == currentVersion && upgradeBuildNumber == currentBuildNumber) {
                upgradeStateRepository.removeFailure()
                log.info("Upgrade successfully applied.")
            } else {
                // determine why the upgrade failed by reading the upgrade error file
                upgradeStateRepository.setFailure(UpgradeFailure.PF_FAILED_TO_APPLY)
                var upgradeError = 0
                val errorFile = agentPaths.logDirectory.resolve("upgrade_error")
                val waitDuration = Duration.ofSeconds(WAIT_FOR_MSI_ERROR_IN_SECONDS)
                val maxWaitDuration = Duration.ofSeconds(MAX_WAIT_FOR_MSI_ERROR_IN_SECONDS)
                // The wait uses the 5-second and 60-second durations from the constants at the end
                // of this file.
                if (fileUtilityService.existsWait(errorFile, waitDuration, maxWaitDuration)) {
                    val upgradeErrorString = fileUtilityService.readText(errorFile)
                    // The whole text must parse as an Int. "42" is stored as
                    // "PF_FAILED_TO_APPLY:42", and any other text leaves upgradeError at 0 in the
                    // log message.
                    val upgradeErrorInt = upgradeErrorString.toIntOrNull()
                    if (upgradeErrorInt != null) {
                        upgradeError = upgradeErrorInt
                        upgradeStateRepository.setFailure("${UpgradeFailure.PF_FAILED_TO_APPLY}:$upgradeError")
                    }
                }
                // The file is deleted whether or not it was read, so a later startup does not pick
                // up this code again.
                fileUtilityService.deleteIfExists(errorFile)
                val msg = "Upgrade FAILED, cleaning failed upgrades; upgradeError=$upgradeError, upgradeVersion=$upgradeVersion.$upgradeBuildNumber, currentVersion=$currentVersion.$currentBuildNumber"
                log.warn(msg, DebugException(msg, toString()))

                // clean up failed upgrades
                downloadManager.removeUpgrades(currentVersion)
            }

            // Remove upgrade specific properties/config
            config.servicePeer.upgradeVersion.value = null
            config.servicePeer.upgradeBuildNumber.value = null

            configProvider.persist()

            // Remove upgrade specific alerts
            serviceModel.alerts.remove(DownloadingPatchAlert.GUID)
            serviceModel.alerts.remove(ApplyingPatchAlert.GUID)
            serviceModel.alerts.remove(PatchFailedAlert.GUID)
            serviceModel.save()
        } else {
            log.debug("SKIP running ${AfterUpgradeStartupJob::class.java.simpleName} - missing upgrade version")
        }
    }

    /**
     * The job runs only when deauth is false.
     */
    override fun include(deauth: Boolean): Boolean {
        return !deauth
    }

    companion object {
        private val log = LoggerFactory.getLogger(AfterUpgradeStartupJob::class.java, "UPGRADE:: ")
    }
}

/**
 * Longest wait for the upgrade error file. It is paired with the 5-second value below.
 */
private const val MAX_WAIT_FOR_MSI_ERROR_IN_SECONDS = 60L
private const val WAIT_FOR_MSI_ERROR_IN_SECONDS = 5L
