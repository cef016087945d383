/*
 * Configures GenericSourceCodeExclusion for Subversion, giving .svn/entries as its source code
 * identifier.
 */
package com.renrilin.backup.exclusions

import com.renrilin.io.FileUtilityService

class SubversionExclusion(fileUtilityService: FileUtilityService = FileUtilityService()) : GenericSourceCodeExclusion(fileUtilityService) {
    override val sourceCodeIdentifier: String = ".svn/entries"
}
