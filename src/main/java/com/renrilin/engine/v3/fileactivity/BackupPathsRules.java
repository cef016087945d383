package com.renrilin.engine.v3.fileactivity;

import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An implementation of {@link IBackupPathsRules} based on the paths known to the {@link FileActivityService}.
 */
public class BackupPathsRules implements IBackupPathsRules {
  private static final Logger log = LoggerFactory.getLogger(FileActivityService.class, "V3E::");

  private final FileActivityService fileActivityService;

  /**
   * Create an instance.
   * 
   * @param fileActivityService the instance providing the backup paths
   */
  public BackupPathsRules(FileActivityService fileActivityService) {
    this.fileActivityService = fileActivityService;
  }

  /**
   * Test if the given file should be watched. We check against our current set of backup source paths.
   * 
   * @param file the file to test for being watched
   * @return true if the file should be watched
   */
  @Override
  public boolean isSelected(File file) {
    // Picks the innermost containing path: a candidate replaces the current match only when the
    // current one contains it. With /a selected, /a/b unselected and file /a/b/c, /a/b wins and
    // the result is false.
    Collection<PathV3> paths = fileActivityService.getAllPaths();
    PathV3 other = new PathV3(file);
    PathV3 foundParent = null;

    for (var p : paths) {
      if (p.contains(other)) {
        if (foundParent != null) {
          // already found a match (a parent of the file). Check if in the
          // case of multiple matching source paths that this one is more
          // accurate.
          if (foundParent.contains(p)) {
            // Found a candidate that is more accurate
            log.trace("Updating match; {} contains {} so is better than {}", p, file, foundParent);

            foundParent = p;
          }
        } else {
          // Initial match
          log.trace("Found match. {} contains {}", p, file);
          foundParent = p;
        }
      }
    }

    // No containing path means not selected.
    return (foundParent != null && foundParent.isSelected());
  }

  /**
   * Get the set of paths comprising our backup selection.
   * 
   * @return the set of paths comprising our backup selection.
   */
  @Override public Set<Path> getSelectedPaths() {
    // A new set on each call; paths that are equal collapse into one.
    return fileActivityService.getAllPaths().stream().collect(Collectors.toSet());
  }
}
