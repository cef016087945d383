package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService

/**
 * Identifies Git directories by the presence of the config file under the `.git` directory.
 */
class GitExclusion(fileUtilityService: FileUtilityService = FileUtilityService()) : GenericSourceCodeExclusion(fileUtilityService) {
    /**
     * Resolved against each directory checked; a match excludes that directory and everything
     * beneath it.
     */
    override val sourceCodeIdentifier = ".git/config"
}
