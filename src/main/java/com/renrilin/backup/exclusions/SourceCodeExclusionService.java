package com.renrilin.backup.exclusions;

import com.renrilin.io.path.Path;
import com.renrilin.keys.BackupSetId;

/** Tells whether a path is source code left out of a backup set by the source code exclusion settings. */
public interface SourceCodeExclusionService {

    boolean isExcluded(Path path, BackupSetId backupSetId);
}
