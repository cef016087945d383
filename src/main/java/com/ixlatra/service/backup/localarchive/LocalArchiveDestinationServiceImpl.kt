/*
 * Keeps the local backup destinations listed in the Windows local-destination setting of backup
 * set 1 attached to this device. Startup and any settings notification that touches that setting
 * queue a check on a virtual-thread executor. Each check runs under one lock, so checks execute
 * one at a time. A check does nothing off Windows, and retries after a delay while the backup
 * service is not ready. It then compares the setting's paths with the folders of existing local
 * ARCHIVE_V1 destinations by case-insensitive prefix. Each unmatched path is skipped if its drive
 * is in use, attached if an archive for this device already exists there, or otherwise created as
 * a new child computer through an authority request thread; removed paths are only logged.
 */
package com.ixlatra.service.backup.localarchive

import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage
import com.ixlatra.service.CPService
import com.ixlatra.service.backup.InvalidArchiveException
import com.ixlatra.service.peer.UIRequestToCPCThread
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage
import com.renrilin.backup.BackupManager
import com.renrilin.backup.identity.ArchiveType
import com.renrilin.io.path.PathV3
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.service.settings.SettingsUpdateNotification
import com.renrilin.setting.StringArraySetting
import com.renrilin.utils.LangUtils
import com.renrilin.utils.Os
import com.renrilin.utils.SystemPropertiesService
import com.renrilin.utils.UniqueId
import com.lorbetec.service.settings.SettingValue
import com.google.common.base.Stopwatch
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import com.google.inject.Inject
import java.nio.file.Paths
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.seconds

/**
 * Ensures local backup destinations are present and in use.
 */
@AuthScope
class LocalArchiveDestinationServiceImpl @Inject constructor(
    private val service: CPService,
    private val settingsManager: ISettingsManager,
    private val backupManager: BackupManager,
    private val systemPropertiesService: SystemPropertiesService,
    private val systemEventBus: EventBus,
    private val authorityRequestThreadCreator: UIRequestToCPCThread.UIRequestToCPCThreadCreator =
        UIRequestToCPCThread.UIRequestToCPCThreadCreator(),
) : AbstractIdleService(), IAuthorizedService,
    LocalArchiveDestinationService {

    private val log: Logger = LoggerFactory.getLogger(LocalArchiveDestinationServiceImpl::class.java, "LADS::")

    /**
     * 30 seconds expressed in milliseconds (30000), used as the sleep before a retried check.
     */
    private val delay: Long = 30.seconds.inWholeMilliseconds

    /**
     * Held for the whole of each check, so startup, settings and delayed checks never add
     * destinations at the same time.
     */
    private val lock = ReentrantLock()
    /**
     * Each submitted check gets its own virtual thread; the lock, not the executor, makes the
     * checks run one after another.
     */
    private val executor = Executors.newVirtualThreadPerTaskExecutor()
    /**
     * True while a delayed retry is pending, so repeated not-ready checks queue only one retry at
     * a time.
     */
    private var delayedCheckScheduled = AtomicBoolean(false)

    private val util = LocalArchiveUtilities()

    /**
     * Only this setting's key name is compared against notifications; its values are read per
     * backup set inside the check.
     */
    private val localArchiveSetting =
        StringArraySetting("device_localDestination_paths_windows")

    override fun startUp() {
        log.info("STARTING")
        val sw: Stopwatch = Stopwatch.createStarted()
        // Registration lets onSettingsChanged receive SettingsUpdateNotification events until
        // shutDown unregisters this service.
        systemEventBus.register(this)

        // have the service fire off on startup
        checkDestinationUsage(null)

        log.info("STARTED {} in {}", javaClass.simpleName, sw)
    }

    override fun shutDown() {
        log.debug("STOPPING")
        val sw: Stopwatch = Stopwatch.createStarted()
        // Unregistering stops notification-driven checks, but checks already queued on the
        // executor or sleeping in a retry thread still run.
        systemEventBus.unregister(this)

        log.info("STOPPED {} in {}", javaClass.simpleName, sw)
    }

    /**
     * When settings change, see if the setting to allow for local destinations is
     * in the list of updated settings form the service or in the list of removed settings.
     * If so, check the current set of destinations.
     *
     * @param event the update to settings event
     */
    @Subscribe
    fun onSettingsChanged(event: SettingsUpdateNotification) {
        log.trace("Checking for relevant settings...")
        // Matches by key name only, so a notification about any other setting leaves both lists
        // empty and returns early.
        val updatedSettings = event.updatedGeneralSettings.filter { localArchiveSetting.name == it.keyName }
        val removedSettings = event.removedGeneralSettings.filter { localArchiveSetting.name == it.keyName }
        if (updatedSettings.isEmpty() && removedSettings.isEmpty()) {
            log.trace("Received SettingsUpdateNotification but did not find any relevant settings.")
            return
        } else {
            log.info("Processing settings update notification")
            // Passes only the matching removed entries; an update with no removals passes an empty
            // list, which the check handles like null.
            checkDestinationUsage(removedSettings)
        }
    }

    // TODO: should we allow different policies here. I.e. enforce removal of locations not
    // on the allow list?
    // TODO: this is currently additive. even if the setting is removed later, there will still
    // be local destinations configured on the device, though these can be manually removed by
    // technical users in the app
    /**
     * Actually go off an check the current setting on the local device.
     */
    private fun checkDestinationUsage(removedSettings: List<SettingValue>?) {
        // Returns at once and the check runs later on a virtual thread, so startUp and event
        // handlers are not blocked by it.
        executor.submit {
            log.info("Starting check thread")
            lock.withLock {
                unsafeCheckDestinationUsage(removedSettings)
            }
        }
    }

    /**
     * Really do the check.
     *
     * Note that the entire method runs under a job from the internal executor
     * while holding the service lock, so checks for this service run in serial.
     */
    private fun unsafeCheckDestinationUsage(removedSettings: List<SettingValue>?) {
        /**
         * Windows only
         */
        log.trace("Checking destination usage...")
        // The setting key is Windows-specific, so other systems skip the whole check, including
        // any retries.
        if (!systemPropertiesService.isOs(Os.Windows)) {
            log.debug("Ignoring update check, not on Windows.")
            return
        }

        // If not ready, reschedule.
        val backupSetIds = service.model.social.backupSetIds
        // Retries later instead of failing, and carries the removed-settings list along so the
        // retry still sees it.
        if (!util.isBackupServiceReady(backupSetIds, backupManager)) {
            log.debug("Backup not ready, scheduling delayed check.")
            scheduleDelayedCheck(removedSettings)
            return
        }

        // read the setting for backup set "1"
        val archivePathSetting = settingsManager.getBackupSetSetting(localArchiveSetting, 1)
        // With no configured paths and nothing removed there is no work; if removals exist, the
        // check continues in order to handle them.
        if (archivePathSetting.isNullOrEmpty()) {
            if (removedSettings.isNullOrEmpty()) {
                log.debug("No setting defined, and nothing to remove.")
                return
            }
        }

        val localArchivePaths = localArchivePaths()

        // Passes on each removed path that no existing local archive folder starts with;
        // removeLocalArchiveDestination only logs these.
        removedSettings?.mapNotNull { it.value }
            ?.filter { settingPath ->
                localArchivePaths.none { it.startsWith(settingPath, ignoreCase = true) }
            }?.forEach { settingPath ->
                removeLocalArchiveDestination(PathV3(settingPath, true))
            }
        // Case-insensitive prefix match: with setting path E:\Backup, an existing folder
        // e:\backup\123 counts as configured, so E:\Backup is not added.
        val localDestinationsToAdd = archivePathSetting.filter { settingPath ->
            localArchivePaths.none {
                it.startsWith(
                    settingPath,
                    ignoreCase = true
                )
            }
        }
        if (localDestinationsToAdd.isEmpty()) {
            log.info("All local destinations configured as expected.")
        } else {
            log.info("Need to add local destination(s): {}", localDestinationsToAdd)
            localDestinationsToAdd.forEach { settingPath ->
                addLocalArchiveDestination(PathV3(settingPath, true))
            }
        }
    }

    private fun scheduleDelayedCheck(removedSettings: List<SettingValue>?) {
        // compareAndSet lets only the first caller schedule a retry, so only that caller's
        // removed-settings list is carried into it.
        if (!delayedCheckScheduled.compareAndSet(false, true)) {
            log.debug("Delayed check already scheduled. Not scheduling.")
            return
        }
        log.debug("Scheduling delayed check in {}ms.", delay)
        // A separate virtual thread sleeps for the 30000 ms delay without taking an executor task
        // or holding the lock.
        Thread.ofVirtual().name("Delayed Local Archive Destination Check").start {
            Thread.sleep(delay)
            log.debug("Running delayed local archive check...")
            checkDestinationUsage(removedSettings)
            // Cleared only after the new check is submitted, so another retry cannot be scheduled
            // while this one is pending.
            delayedCheckScheduled.set(false)
        }
    }

    /**
     * This method is going to create an archive in local mode.
     */
    private fun addLocalArchiveDestination(archiveRoot: PathV3) {
        log.info("Adding local destination {}", archiveRoot)

        // Skips any drive the backup controller reports as already used, before doing an archive
        // lookup or changing any config.
        if (service.backupController.isDrivePathUsed(archiveRoot.comparePath)) {
            log.info("Drive already in use. Not adding destination path: {}", archiveRoot.comparePath)
            return
        }

        // If an archive for this device already exists at the root, it is attached instead of a
        // new one being created.
        if (findArchive(archiveRoot)) {
            log.debug("Found existing archive, not attempting to add.")
            return
        }

        // The same new id keys the computer config entry and is the child computer id in the
        // authority request, which ties the two together.
        val newArchiveGuid = UniqueId.generateId()
        val config = service.config.socialNetwork.computerConfigs[newArchiveGuid]
        // Points the config's manifest at the archive root and marks it as not using the default
        // path.
        config.manifestPath.value = archiveRoot.comparePath
        config.manifestPathDefault.value = false
        log.trace("Generated computer config: {}", config)

        // Runs after the config values are set and before the request thread is started.
        util.updateConfig(service)

        val authorityRequest = CPCSaveChildComputerMessage(newArchiveGuid, archiveRoot.getName(), true)
        val uiRequest = CreateFolderArchiveRequestMessage(archiveRoot.safePath)
        // The started thread carries both the save-child-computer request and a UI request to
        // create the archive folder at the root.
        authorityRequestThreadCreator.create(service, authorityRequest, uiRequest, null).start()
    }

    /*
        todo: At present, non-deleting.
     */
    private fun removeLocalArchiveDestination(archivePath: PathV3) {
        // Only logs, so destinations that were added earlier stay configured after their path
        // leaves the setting.
        log.info("Not taking action --- Received notification to remove local destination: {}", archivePath.safePath)
    }

    /**
     * Collects the archive folders of ARCHIVE_V1 destinations whose source backup server is local;
     * an entry is skipped when the lookup by source and target returns null.
     */
    private fun localArchivePaths(): List<String> {
        val targetComputerUsages = service.model.social.targetComputerUsages
        val localArchiveTCUs = targetComputerUsages
            .filter { it.archiveType == ArchiveType.ARCHIVE_V1 }
            .filter {
                // Comparing with true treats a missing server as not local.
                backupManager.getBackupServer(it.sourceGuid)?.isLocalBackup == true
            }
        log.trace("Found local destinations: {}", localArchiveTCUs)

        val localArchivePaths = localArchiveTCUs.mapNotNull {
            backupManager.getBackupServer(it.sourceGuid, it.targetGuid)?.archiveFolderPath
        }
        log.debug("Found local archive paths: {}", localArchivePaths)
        return localArchivePaths
    }

    private fun findArchive(archiveRoot: PathV3): Boolean {
        try {
            // The archive is looked for in a subfolder named after this device's guid; for
            // example, root E:\Backup and guid 42 give E:\Backup\42.
            val archivePath = Paths.get(archiveRoot.safePath).resolve("" + service.myGuid)
            val archiveProperties = service.backupController.findArchive(archivePath.toString())

            // Only a non-null property set that has elements counts as an existing archive.
            if (archiveProperties != null && LangUtils.hasElements(archiveProperties)) {
                log.info("Archive already exists. Attempting to attach archive: {}", archiveProperties)

                attachArchive(archiveProperties)
                return true
            }
            log.debug("Unable to find valid archive at path: {}", archiveRoot.safePath)
            return false
        } catch (e: InvalidArchiveException) {
            // An invalid archive is logged by its message only and treated as absent, so
            // addLocalArchiveDestination goes on to create a new one.
            log.warn(e.message)
            return false
        } catch (e: Throwable) {
            // Any other failure is logged with its stack trace and is also treated as absent.
            log.warn(e.toString(), e)
            return false
        }
    }

    private fun attachArchive(archiveProperties: Properties) {
        log.trace("Attaching archive: {}", archiveProperties)
        val ui = service.ui
        // The target id comes from the archive's targetGuid property, or this device's guid if
        // that is missing; a non-numeric value makes toLong throw, which findArchive catches
        // before returning false.
        ui.receiveMessage(
            AttachArchiveRequestMessage(
                archiveProperties,
                archiveProperties.getProperty("targetGuid", service.myGuid.toString()).toLong(),
            )
        )
    }
}
