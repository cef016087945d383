/*
 * Copies the login key bytes from a file in the conf directory into a universal storage property,
 * then deletes the file. run checks the property, the file's existence and its contents in that
 * order, returning early on any of them, and logs rather than rethrows any exception.
 */
package com.ixlatra.service.upgrade.platform

import com.renrilin.io.FileUtilityService
import com.renrilin.kotlin.getOrNull
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.lorbetec.service.AgentPaths
import java.nio.file.Path
import javax.inject.Inject

/**
 * Moves the login key from its file in the conf directory into UDB.
 *
 * This currently performs the following:
 * * Read login key file.
 * * Store its bytes in UDB
 * * Delete file
 */
class MoveLoginKeyToUDBPlatformUpgrade @Inject constructor(private val agentPaths: AgentPaths, private val storage: UpgradeUniversalStorageProvider, private val fileUtilityService: FileUtilityService) : IPlatformUpgrade {
    /**
     * Returns false, so the existing-property check inside run decides whether work remains.
     */
    override fun isAlreadyApplied(): Boolean = false

    override fun run() {
        try {
            storage.universalStorage.use { universalStorage ->
                val existing = universalStorage.getPropertyBytes("018f8300-3ef5-7e5f-955b-853b9e5ecaf8").getOrNull()
                if (existing != null) {
                    log.info("SKIP LoginKey property already exists, nothing to do.")
                    // This return leaves run entirely, not just the lambda.
                    return
                }
                val loginKeyFile = loginKeyFile
                if (!fileUtilityService.exists(loginKeyFile)) {
                    log.info("SKIP LoginKey file doesn't exist, nothing to do.")
                    return
                }
                val loginKey = fileUtilityService.readBytes(loginKeyFile.toString())
                if (loginKey == null || loginKey.isEmpty()) {
                    log.info("SKIP LoginKey file is empty, nothing to do.")
                    return
                }
                // Storing before deleting means a failed write keeps the file for a later run; if
                // the delete fails instead, the next run skips because the property now exists.
                universalStorage.setPropertyBytes("018f8300-3ef5-7e5f-955b-853b9e5ecaf8", loginKey)
                fileUtilityService.forceDelete(loginKeyFile.toFile())
            }
        } catch (e: Exception) {
            log.error("Unable to read login key file, deserialize, serialize it to UDB, and delete the file. This agent might become deauthorized.", e)
        }
    }

    /**
     * Resolved afresh from confDirectory on each access.
     */
    private val loginKeyFile: Path
        get() = agentPaths.confDirectory.resolve("service.login")

    companion object {
        private val log: Logger = LoggerFactory.getLogger(MoveLoginKeyToUDBPlatformUpgrade::class.java, "MoveLoginKey:: ")
    }
}
