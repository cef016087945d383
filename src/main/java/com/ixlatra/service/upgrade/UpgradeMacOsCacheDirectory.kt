/*
 * A macOS upgrade step that moves cache contents from the old Library/Caches location into
 * agentPaths.cacheDirectory. It then points the backup cache path at the new location and adds
 * that location to the system excludes. isAlreadyApplied reports true on any other OS, or when the
 * old directory no longer exists. So run is reached only while the old directory is present, and
 * once the move deletes it, the step reports as applied.
 */
package com.ixlatra.service.upgrade

import com.ixlatra.service.IServiceConfig
import com.renrilin.io.FileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.lorbetec.service.AgentPaths
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.inject.Inject

class UpgradeMacOsCacheDirectory @Inject constructor(
    private val agentPaths: AgentPaths,
    private val fileUtilityService: FileUtilityService,
    private val serviceConfig: IServiceConfig
) : IUpgrade {
    /**
     * A non-macOS system counts as already applied, so run is not needed there.
     */
    override fun isAlreadyApplied(): Boolean {
        if (SystemProperties.getOs() != Os.Macintosh) {
            // not applicable
            return true
        }
        return !fileUtilityService.exists(oldCacheDirectory)
    }

    override fun run(): Boolean {
        val newCacheDirectory = agentPaths.cacheDirectory
        // The target must exist before entries are moved into it.
        agentPaths.ensureDirectory(newCacheDirectory)
        moveCacheDirectory(oldCacheDirectory, newCacheDirectory)

        // update config CACHEDIR
        serviceConfig.getConfig().serviceBackup?.backup?.cachePath?.value = newCacheDirectory.toString()

        log.info("Moved cache directory from {} to {}.", oldCacheDirectory, newCacheDirectory)

        // update systemExcludes CACHEDIR
        val cacheFolderRegex = "${fileUtilityService.getSafePath(newCacheDirectory.toFile(), SystemProperties.getOs())}/"
        log.info("Add new CACHEDIR to systemExcludes, cacheDir={}", cacheFolderRegex)
        serviceConfig.getConfig().serviceBackup?.backup?.systemExcludes?.addPattern(cacheFolderRegex)
        return false
    }

    private fun moveCacheDirectory(oldCacheDirectory: Path, newCacheDirectory: Path) {
        (fileUtilityService.listFiles(oldCacheDirectory.toFile(), null) ?: arrayOf()).forEach {
            val oldPath = it.toPath()
            val newPath = newCacheDirectory.resolve(oldPath.fileName)
            fileUtilityService.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING)
        }
        // Removing the old directory is what makes isAlreadyApplied return true afterwards.
        fileUtilityService.deleteAll(oldCacheDirectory)
    }

    /**
     * Recomputed on each access. A root install gives /Library/Caches/LorbeTec; otherwise it is
     * <home>/Library/Caches/LorbeTec.
     */
    private val oldCacheDirectory: Path
        get() {
            val sp = arrayOf("Caches", APP_NAME)
            val path = Path.of(MACOS_LIBRARY, *sp)
            val parent = if (SystemProperties.isRootInstall()) Path.of("/") else Path.of(SystemProperties.getUserHome())
            return parent.resolve(path)
        }

    companion object {
        private const val APP_NAME = "LorbeTec"
        private const val MACOS_LIBRARY = "Library"
        private val log: Logger = LoggerFactory.getLogger(UpgradeMacOsCacheDirectory::class.java, "CACHE_UPGRADE:: ")
    }
}
