// Stand-in for the vendor's file-watcher library, written from its callers: tells a watcher driver which files belong to the backup selection.
package com.renrilin.io.filewatcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Set;

public interface IBackupPathsRules {

    boolean isSelected(File file);

    Set<Path> getSelectedPaths();
}
