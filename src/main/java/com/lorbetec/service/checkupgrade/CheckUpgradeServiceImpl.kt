/*
 * Polls the authority for a newer agent build on a fixed schedule, starting one minute after
 * startup and then every five minutes, and passes any offered patch to the download manager. Each
 * tick first compares the current time with timeOfNextCheck. Every request that is not a dry run
 * pushes that time forward by the frequency the authority returns, so the server sets the real
 * polling rate. run holds a lock while it builds a request from version, OS and install data,
 * sends it and acts on the reply. Request failures come back as a synthesized error response
 * instead of an exception.
 */
package com.lorbetec.service.checkupgrade

import com.ixlatra.common.CPVersionService
import com.ixlatra.service.model.IServiceModel
import com.ixlatra.service.upgrade.DownloadManager
import com.ixlatra.service.upgrade.UpgradeStateRepository
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.OsInfoUtil
import com.renrilin.service.AuthScope
import com.renrilin.time.ITimeService
import com.renrilin.utils.SystemPropertiesService
import com.lorbetec.service.rest.AuthorityRestRequesterProvider
import com.google.common.util.concurrent.AbstractScheduledService
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import kotlin.concurrent.withLock
import kotlin.io.encoding.Base64
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

@AuthScope()
class CheckUpgradeServiceImpl @Inject constructor(
    private val versionService: CPVersionService,
    private val osInfo: OsInfoUtil,
    private val authorityRestRequesterProvider: AuthorityRestRequesterProvider,
    private val systemPropertiesService: SystemPropertiesService,
    private val upgradeStateRepository: UpgradeStateRepository,
    private val downloadManager: DownloadManager,
    private val model: IServiceModel,
    private val timeService: ITimeService,
) : AbstractScheduledService(), CheckUpgradeService {

    companion object {
        val log: Logger = LoggerFactory.getLogger(
            CheckUpgradeService::class.java,
            "UPGRADE:: "
        )!!
        /**
         * Relative path on the authority; executeRestRequest sends the request body to it with
         * PUT.
         */
        const val PATH = "/api/v3/agent/checkUpgrade"
        /**
         * Used by scheduler(): the first tick comes one minute after start, then every five
         * minutes regardless of how long a tick takes.
         */
        val initialDelay = 1.toDuration(DurationUnit.MINUTES)
        val frequency = 5.toDuration(DurationUnit.MINUTES)
    }

    /**
     * run returns early while this is held, so a direct call and a scheduled tick do not send two
     * upgrade requests at the same time.
     */
    private val lock = ReentrantLock()

    // initialize to now
    private var timeOfNextCheck = timeService.now.toInstant()
    /**
     * Set only by requests that are not dry runs; null until the first such request, and status
     * then reports no last check.
     */
    private var lastCheck: LastCheck? = null
    /**
     * Written only at the end of run, so a dry run or a run that throws while handling the reply
     * leaves it unchanged.
     */
    private var lastCheckDateTime: java.time.Instant? = null

    /**
     * Exceptions from run are logged and swallowed here, because a scheduled service whose
     * iteration throws stops being scheduled.
     */
    override fun runOneIteration() {
        if (waitToCheck()) {
            log.debug("SKIP - Not yet time, waiting until {}", timeOfNextCheck)
            return
        }

        try {
            run()
        } catch (e: Exception) {
            log.warn("Failed to process upgrade check", e)
        }
    }

    override fun scheduler(): Scheduler {
        return Scheduler.newFixedRateSchedule(
            initialDelay.toJavaDuration(),
            frequency.toJavaDuration(),
        )
    }

    override fun run() {
        // isLocked is true while any thread holds the lock, so a concurrent call logs and skips
        // instead of waiting.
        if (lock.isLocked) {
            log.info("SKIP - Already checking for an upgrade")
            return
        }

        lock.withLock {
            val response = executeRestRequest()

            // This branch relies on version and digest being present; a missing one throws, the
            // exception reaches runOneIteration's catch, and lastCheckDateTime is not updated.
            if (response.isUpgrade) {
                log.info(
                    "Authority HAS an upgrade available; currentVersion={}, newVersion={}, frequencyInMinutes={}",
                    versionService.getVersionNumber(),
                    response.version,
                    response.frequencyInMinutes
                )
                // The digest arrives as Base64 text and is decoded to raw bytes before the
                // download.
                downloadManager.downloadPatch(
                    response.version!!.id,
                    response.url,
                    Base64.decode(response.digest!!),
                    model.socialNetworkModel.cpc.fullAddress
                )
            } else if (response.error) {
                log.warn(
                    "Unable to check for upgrade, failed making request to authority; reason={}",
                    response.reason
                )
            } else {
                log.info(
                    "Authority had NO upgrade available; currentVersion={}, upgradeState={}, frequencyInMinutes={}, reason={}",
                    versionService.getVersionNumber(),
                    response.state,
                    response.frequencyInMinutes,
                    response.reason
                )
            }

            // Recorded only after the reply has been handled, so it marks a completed run rather
            // than when the request was sent.
            lastCheckDateTime = timeService.now.toInstant()
        }
    }

    /**
     * Runs without the lock and returns the authority's reply without moving the throttle, so
     * checking by hand does not delay the next scheduled check.
     */
    override fun dryRun(): AgentUpgradeResponseData {
        // dry run, don't update lastCheck, lastCheckDateTime, or timeOfNextCheck
        return executeRestRequest(dryRun = true)
    }

    /**
     * The stored lastCheck keeps its absolute time, and the copy swaps in a relative string for
     * display.
     */
    override fun status(): Status {
        return Status(
            waitToCheck = waitToCheck(),
            nextCheck = timeOfNextCheck.toDurationString(),
            lastCheck = lastCheck?.copy(
                // use string to indicate "never" if null
                dateTime = lastCheckDateTime?.toDurationString() ?: "never",
            )
        )
    }

    /**
     * Grab version, url, and digest values, returns a local error response if the request fails
     */
    private fun executeRestRequest(dryRun: Boolean = false): AgentUpgradeResponseData {
        val request = buildRequestBody()
        val finalResponse: AgentUpgradeResponseData = try {
            log.debug("Attempting to check for upgrade...; url={}", PATH)

            // use put with body
            val response = authorityRestRequesterProvider.getAuthorityRestRequester()
                ?.put(PATH)
                ?.body(request)
                ?.execute()

            // Null when no requester is available or any call in the chain returns null.
            val data: AgentUpgradeResponseData = if (response == null) {
                // Authority not available, will try again later
                // synthesize a local error response
                AgentUpgradeResponseData(
                    "LocalError",
                    error = true,
                    reason = "Missing access token, try again later",
                )
            } else {
                // Only status 200 is parsed; any other, for example 503, becomes reason "503:
                // <body>".
                if (response.status == 200) {
                    // TODO Check body.data attributes are not null
                    val resp = response.getBody(AgentUpgradeResponse::class.java)
                    resp.data
                } else {
                    // Unknown response code
                    // synthesize a local error response
                    val responseString = "${response.status}: ${response.body}"
                    AgentUpgradeResponseData(
                        "LocalError",
                        error = true,
                        reason = responseString,
                    )
                }
            }

            data
        } catch (e: Exception) {
            // Problem reading response, will try again later
            // synthesize a local error response
            log.warn("Failed to check for upgrade", e)
            AgentUpgradeResponseData(
                "LocalError",
                error = true,
                reason = "Exception: ${e.message}",
            )
        }

        // Example: a reply with frequencyInMinutes 30 at 10:00 sets the next check to 10:30, so
        // the ticks at 10:05 through 10:25 skip.
        if (!dryRun) {
            // calculate time of next expected check to throttle calls
            val nextCheck = timeService.now.toInstant()
            timeOfNextCheck = nextCheck +
                    finalResponse.frequencyInMinutes.toDuration(DurationUnit.MINUTES).toJavaDuration()

            // dateTime holds the absolute request time here; status replaces it for display.
            lastCheck = LastCheck(
                dateTime = nextCheck.toString(),
                request = request,
                response = finalResponse,
            )
        }

        return finalResponse
    }

    /**
     * Evaluate if it's not time to check
     */
    private fun waitToCheck(): Boolean {
        // Strictly before, so a tick landing exactly on timeOfNextCheck checks; because
        // timeOfNextCheck starts at construction time, the first tick always checks.
        return timeService.now.toInstant().isBefore(timeOfNextCheck)
    }

    /**
     * Build request body from the agent version, OS details and install properties
     */
    private fun buildRequestBody(): AgentUpgradeRequest {
        val version = AgentUpgradeVersion(
            id = versionService.versionNumber,
            build = versionService.buildNumber.toInt(),
            name = versionService.productVersion,
        )
        val os = AgentUpgradeOs(
            name = osInfo.osName,
            version = osInfo.osVersion,
            architecture = osInfo.osArch,
            distributionName = osInfo.osDistribution,
            distributionVersion = osInfo.osDistributionVersion,
        )
        // A root install is reported as SYSTEM and anything else as USER, along with the last
        // stored upgrade failure.
        val properties = AgentUpgradeProperties(
            hostname = osInfo.osHostname,
            timezone = osInfo.timeZone,
            installType = if (systemPropertiesService.isRootInstall) InstallType.SYSTEM else InstallType.USER,
            lastUpgradeFailureReason = upgradeStateRepository.getFailure(),
        )
        return AgentUpgradeRequest(version, os, properties)
    }

}
