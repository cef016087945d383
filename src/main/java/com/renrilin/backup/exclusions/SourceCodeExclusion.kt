package com.renrilin.backup.exclusions

import com.renrilin.io.path.Path

/**
 * GenericSourceCodeExclusion answers by checking the path and each of its ancestors for an
 * identifier file.
 */
interface SourceCodeExclusion {
    /**
     * Evaluate a path or directory for the presence of any indicating files or structure that would identify
     * a given version control system, such as Git or Mercurial.
     * @param path the current path to check.
     * @return true if this path is in a version controlled directory.
     */
    fun isExcluded(path: Path): Boolean
}
