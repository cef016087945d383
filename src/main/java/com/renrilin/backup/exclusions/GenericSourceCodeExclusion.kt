package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.HashSet
import kotlin.text.trimIndent

/**
 * A generic exclusion target based on a unique file for each source control type. Uses an expiring cache
 * to avoid checking directories that have already been checked. The [sourceCodeIdentifier] provides the
 * identifier for the specific source control system. The [maxDirectoryDepth] determines how deep we will iterate a
 * path all the way up the root directory.  The [maxExcludedDirectories] value indicates the highest number of
 * directories we will add to the current working list of excluded directories. The [maxCacheDuration]
 * value indicates how long checked directories will be maintained.
 */
abstract class GenericSourceCodeExclusion(val fileUtilityService: FileUtilityService = FileUtilityService()) : SourceCodeExclusion {

    private val log: Logger = LoggerFactory.getLogger(javaClass, "SCE::")

    private val maxDirectoryDepth = 1024
    private val maxExcludedDirectories = 10240
    private val maxCacheSize: Long = 1024
    private val maxCacheDuration = Duration.ofMinutes(5)

    /**
     * Entries are never removed. Because the cap test is >, the set can hold
     * maxExcludedDirectories + 1 entries.
     */
    private val excludedDirectories = HashSet<Path>()
    /**
     * Holds only directories where the identifier was absent. Entries expire five minutes after
     * writing, and at most 1024 are kept, so a repository created later is noticed once its entry
     * expires or is evicted.
     */
    private val checkedDirectories = CacheBuilder.newBuilder()
            .expireAfterWrite(maxCacheDuration)
            .maximumSize(maxCacheSize)
            .build<Path, Byte>()

    /**
     * The identifier to use when checking for a specific source code type.
     */
    abstract val sourceCodeIdentifier: String

    /**
     * Synchronized because the HashSet and the Stats counters are not thread-safe.
     */
    @Synchronized
    override fun isExcluded(path: Path): Boolean {
        Stats.totalPathCount++
        log.trace("Checking path=$path")
        // A known excluded ancestor answers without touching the file system.
        if (excludedDirectories.stream().anyMatch { excludedDirectory -> path.getSafePath().startsWith(excludedDirectory.comparePath) }) {
            log.debug("Found excluded parent directory for path=$path")
            Stats.excludedCount++
            return true
        } else if (path.isDirectory && checkDirectory(path)) { // maybe this is the directory we already know we can exclude
            return true
        }

        // check up to the root for this path
        return checkParents(path)
    }

    private fun checkParents(path: Path): Boolean {
        log.trace("Checking parents for path=$path")
        var count = 0
        var parent = path.parent
        while (parent != null) {
            // count starts at 0 and the test is >, so up to 1025 ancestors are checked before
            // giving up with false.
            if (count > maxDirectoryDepth) {
                log.warn("Exceeded maximum directory depth of $maxDirectoryDepth. Returning false")
                return false
            }
            if (checkDirectory(parent)) {
                return true
            }
            parent = parent.parent
            count++
        }
        return false
    }

    @Suppress("UnstableApiUsage")
    private fun checkDirectory(directory: Path): Boolean {
        // A cached entry only ever means "identifier absent". Hits go to excludedDirectories
        // instead.
        val directoryChecked = checkedDirectories.getIfPresent(directory)
        if (directoryChecked != null) {
            Stats.skippedDueToParentCheckCount++
            log.trace("No source code found in previously checked directory=$directory")
            return false
        } else {
            val newFile = fileUtilityService.newFile(directory.getSafePath(), sourceCodeIdentifier)
            return if (newFile.exists()) {
                log.debug("Found $sourceCodeIdentifier in directory=$directory")
                // Past the cap the directory is still reported as excluded but not remembered, so
                // paths under it hit the file system again.
                if (excludedDirectories.size > maxExcludedDirectories) {
                    log.warn("Excluded directory count exceeds maximum of $maxExcludedDirectories. Not adding directory=$directory")
                } else {
                    excludedDirectories.add(directory)
                }
                Stats.fileSystemHits++
                true
            } else {
                log.trace("Nothing found in directory=$directory")
                checkedDirectories.put(directory, 1)
                Stats.fileSystemMisses++
                false
            }
        }
    }

    fun logStats() {
        log.debugWithNewlines(stats().toString())
    }

    /**
     * Maintain stats concerning the performance of the exclusion checks.
     */
    @Synchronized
    fun stats(): Stats {
        // Returns the shared Stats object with these sizes filled in, not a copy.
        Stats.excludedDirectoriesCount = excludedDirectories.size
        Stats.checkedDirectoriesCount = checkedDirectories.size()
        return Stats
    }

    /**
     * One object shared by every subclass instance, so the counters combine Git and Mercurial
     * checks.
     */
    data object Stats {
        var totalPathCount: Int = 0
        var excludedCount: Int = 0
        var skippedDueToParentCheckCount: Int = 0
        var fileSystemHits: Int = 0
        var fileSystemMisses: Int = 0
        var excludedDirectoriesCount: Int = 0
        var checkedDirectoriesCount: Long = 0
        override fun toString(): String {
            return """
                Exclusion Stats:
                Total paths checked = $totalPathCount
                Excluded = $excludedCount
                Skipped FS hit with parent cache = $skippedDueToParentCheckCount
                File system hits = $fileSystemHits
                File system misses = $fileSystemMisses
                Excluded directories count = $excludedDirectoriesCount
                Checked directories count = $checkedDirectoriesCount
                """.trimIndent()
        }
    }
}
