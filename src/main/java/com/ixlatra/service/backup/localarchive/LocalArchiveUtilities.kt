/*
 * Two independent helpers for local archive backups, sharing only a logger. One pushes the service
 * config to the server with a five-minute timeout and logs the outcome. The other checks the
 * backup manager's state and reports whether an update check may proceed.
 */
package com.ixlatra.service.backup.localarchive

import com.ixlatra.service.CPService
import com.renrilin.backup.BackupManager
import com.renrilin.keys.BackupSetId
import com.renrilin.logging.LoggerFactory
import java.time.Duration

class LocalArchiveUtilities {
    private val log = LoggerFactory.getLogger(javaClass, "LADS::")

    fun updateConfig(service: CPService) {
        // The timeout is 300000 ms. Timeouts, disconnects and errors are each checked separately,
        // so several warnings can be logged for one attempt.
        val configResult = service.saveConfig(Duration.ofMinutes(5).toMillis())
        if (configResult.isTimeout) log.warn("Config update attempt timed out.")
        if (configResult.isDisconnect) log.warn("Config update attempt disconnected.")
        if (configResult.errors.isNotEmpty()) log.warn("Unable to update config, failed to send config to server. error={}", configResult.errors)
        log.debug("Config update attempt successful.")
    }

    /**
     * The checks run in a fixed order, and only the first failing one is logged. True is returned
     * only when every check passes.
     */
    fun isBackupServiceReady(backupSetIds: Set<BackupSetId>, backupManager: BackupManager): Boolean {
        with(backupManager) {
            if (backupSetIds.isEmpty()) {
                log.debug("Ignoring update check, no backup set IDs.")
            } else if (!isStarted) {
                log.debug("Ignoring update check, backup manager not started.")
            } else if (!isSetUp) {
                log.debug("Ignoring update check, backup manager not set up.")
            } else if (!isConfigValid) {
                log.debug("Ignoring update check, config not valid.")
            } else if (!isSourceBackupAllowed) {
                log.debug("Ignoring update check, source backup not allowed.")
            } else if (backupServers.isNotEmpty() && backupServers.none { it.isConnected }) {
                log.debug("Ignoring update check, backup server(s) exist, but none are connected.")
            } else {
                return true
            }
        }
        return false
    }
}
