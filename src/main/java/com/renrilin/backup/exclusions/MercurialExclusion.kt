package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService

/**
 * Identifies Mercurial (hg) directories by the presence of the requires file under the `.hg` directory.
 */
class MercurialExclusion(fileUtilityService: FileUtilityService = FileUtilityService()) : GenericSourceCodeExclusion(fileUtilityService) {
    /**
     * Resolved against each directory checked; a match excludes that directory and everything
     * beneath it.
     */
    override val sourceCodeIdentifier = ".hg/requires"
}
