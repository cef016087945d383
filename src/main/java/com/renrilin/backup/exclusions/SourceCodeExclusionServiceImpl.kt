/*
 * Keeps a per-backup-set map of enabled source code exclusions and answers whether a path is
 * excluded for a given backup set. On startUp the service registers with the event bus and then
 * builds the map. A settings notification that touches an exclusion setting key triggers a full
 * rebuild. Lookups and rebuilds are synchronized on the instance, so a lookup never sees a
 * half-rebuilt map. shutDown only unregisters and leaves the map as it is.
 */
package com.renrilin.backup.exclusions

import com.renrilin.backup.BackupManager
import com.renrilin.io.path.Path
import com.renrilin.keys.BackupSetId
import com.renrilin.kotlin.getOrNull
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.settings.ISettingsManager
import com.renrilin.service.settings.SettingsUpdateNotification
import com.google.common.base.Stopwatch
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import com.google.inject.Inject
import net.jcip.annotations.GuardedBy

@AuthScope
class SourceCodeExclusionServiceImpl @Inject constructor(
    private val settingsManager: ISettingsManager,
    private val backupManager: BackupManager,
    private val systemEventBus: EventBus
) : AbstractIdleService(), IAuthorizedService, SourceCodeExclusionService {
    private val log: Logger = LoggerFactory.getLogger(javaClass, "SCE::")


    @GuardedBy("this")
    private val exclusions = mutableMapOf<BackupSetId, Set<SourceCodeExclusion>>()

    @Synchronized
    override fun isExcluded(path: Path, backupSetId: BackupSetId): Boolean {
        // A set with no enabled exclusions has no entry, so the lookup falls back to an empty set
        // and returns false.
        return exclusions.getOrDefault(backupSetId, setOf()).any() { it.isExcluded(path) }
    }

    override fun startUp() {
        log.debug("STARTING")
        Stopwatch.createStarted().run {
            // Registering before the first rebuild means a settings change made during startup
            // still triggers a rebuild, which waits on the lock.
            systemEventBus.register(this@SourceCodeExclusionServiceImpl)
            rebuildExclusions()
            log.info("STARTED {} in {}", this@SourceCodeExclusionServiceImpl.javaClass.simpleName, this)
        }
    }

    override fun shutDown() {
        log.debug("STOPPING")
        Stopwatch.createStarted().run {
            systemEventBus.unregister(this@SourceCodeExclusionServiceImpl)
            log.info("STOPPED {} in {}", this@SourceCodeExclusionServiceImpl.javaClass.simpleName, this)
        }
    }

    /**
     * Received on a setting modification on the system event bus.
     */
    @Subscribe
    fun onSettingsChanged(event: SettingsUpdateNotification) {
        log.debug("Processing settings update notification")
        // Keys are matched by name against the three enum settings. Notifications without such
        // updates or removals are logged and ignored.
        val updatedSettings = event.updatedGeneralSettings.filter {
            SourceCodeExclusionSettings.entries.map { s -> s.setting.name }.contains(it.keyName)
        }

        val removedSettings = event.removedGeneralSettings.filter {
            SourceCodeExclusionSettings.entries.map { s -> s.setting.name }.contains(it.keyName)
        }

        if (updatedSettings.isEmpty() && removedSettings.isEmpty()) {
            log.debug("Received SettingsUpdateNotification but did not find any relevant settings.")
        } else {
            rebuildExclusions()
        }
    }

    @Synchronized
    private fun rebuildExclusions() {
        log.debug("Rebuilding source code exclusions...")
        // Clearing first drops backup sets that are no longer configured.
        exclusions.clear()

        // Inspect every configured backup set, plus the default one.
        val backupSetIds: MutableSet<BackupSetId> =
            backupManager.config.backupSets.values.mapNotNull { backupSet ->
                backupSet.backupSetId.getOrNull()
            }.toMutableSet()

        // The default set is always inspected, even when the config does not list it.
        if (!backupSetIds.contains(BackupSetId.DEFAULT_ID)) {
            backupSetIds.add(BackupSetId.DEFAULT_ID)
        }

        // Collect up the source code exclusions per backup set.
        for (backupSetId in backupSetIds) {
            // Only a value of exactly true counts, so false or null adds nothing. For example, git
            // true and the others false gives {GitExclusion}.
            val perBackupSetExclusions = SourceCodeExclusionSettings.entries.mapNotNull { sourceCodeExclusionSetting ->
                if (settingsManager.getBackupSetSetting(sourceCodeExclusionSetting.setting, backupSetId.asPrimitive()) == true) {
                    sourceCodeExclusionSetting.exclusion
                } else {
                    null
                }
            }.toSet()

            log.debug("Exclusions for backupSetId=$backupSetId - $perBackupSetExclusions")
            // Empty results are not stored, so the map only holds sets with at least one
            // exclusion.
            if (perBackupSetExclusions.isNotEmpty()) {
                exclusions[backupSetId] = perBackupSetExclusions
            }
        }
    }
}
