/*
 * Lists the direct children of a path for one backup set, keyed by compare path in a sorted map.
 * Entries found on disk are marked as existing. Then, if the set's selection lies under the
 * parent, each selected path is walked upward to the ancestor that is a direct child of the
 * parent. That ancestor is added as selected but not existing, unless an entry with the same key,
 * or the key plus "/", is already present; case is ignored when the parent is case-insensitive. A
 * result that took over a second to build is put in the shared expiring cache under a per-set name
 * and the parent's compare path, and later calls check that cache first.
 */
package com.renrilin.service.io;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.RemotePath;
import com.renrilin.service.ClientCmd;
import com.renrilin.utils.ExpiringCache;
import com.renrilin.utils.InvalidEntryException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.inject.Inject;

public class FileSystemChildrenGetCmd extends ClientCmd<Map<String, RemotePath>> {
    private static final Logger log = LoggerFactory.getLogger(FileSystemChildrenGetCmd.class);
    private final FileUtilityService fileUtilityService;

    @Inject
    private IServiceConfig config;

    private enum ExpiringCacheNames {
        CHILDREN_PATHS
    }

    private final Path parent;

    private final long backupSetId;

    /**
     * Builds each RemotePath from a path string and a directory flag. The short constructor
     * supplies one that calls the RemotePath constructor; the long one lets the caller pass its
     * own factory together with the FileUtilityService.
     */
    private final BiFunction<String, Boolean, RemotePath> remotePathFactory;

    public FileSystemChildrenGetCmd(Path parent, long backupSetId) {
        this(parent, backupSetId, new FileUtilityService(), (path, isDirectory) -> new RemotePath(path, isDirectory));
    }

    public FileSystemChildrenGetCmd(Path parent, long backupSetId, FileUtilityService fileUtilityService,
            BiFunction<String, Boolean, RemotePath> remotePathFactory) {
        this.parent = parent;
        this.backupSetId = backupSetId;
        this.fileUtilityService = fileUtilityService;
        this.remotePathFactory = remotePathFactory;
    }

    /**
     * Gives each backup set its own cache name; for example, id 7 gives "CHILDREN_PATHS_7". The
     * parent's compare path is the second part of the lookup, so each parent in each set has a
     * separate entry.
     */
    private String getChildrenPathsCacheKey(long backupSetId) {
        return ExpiringCacheNames.CHILDREN_PATHS.name() + "_" + backupSetId;
    }

    @Override
    public Map<String, RemotePath> exec() {
        String cacheKey = getChildrenPathsCacheKey(backupSetId);
        // TreeMap keeps the children sorted by compare path; the null-parent branch returns this
        // map empty.
        Map<String, RemotePath> childrenPaths = new TreeMap<>();

        if (parent == null) {
            log.warn("UIController.getChildrenPaths(): null parent received");
            return childrenPaths;
        }

        // A hit skips both the disk listing and the selection merge, so files added or removed, or
        // selection changes made since the entry was stored, are not seen while it stays in the
        // cache.
        Object cached = ExpiringCache.getInstance().get(cacheKey, parent.getComparePath());
        if (cached != null) {
            Map<String, RemotePath> cachedPaths = (Map<String, RemotePath>) cached;
            return cachedPaths;
        }
        // Started after the cache check, so only an uncached listing plus merge counts toward the
        // one-second caching threshold.
        Stopwatch sw = new Stopwatch(); // time how long this method takes

        File file = fileUtilityService.newFile(parent.getSafePath());
        // A missing or unreadable parent adds no disk entries, but the selection merge below still
        // runs and can still report selected children.
        if (file.exists() && file.canRead()) {
            assert (file != null);
            assert (file.isDirectory());
            File[] children = file.listFiles();
            // listFiles returns null when the path is not a directory or an I/O error occurs; in
            // that case no disk entries are added.
            if (children != null) {
                for (File child : children) {
                    // Keyed by the child's compare path; the duplicate checks in the merge test a
                    // selected path both bare and with a trailing "/", so either key form blocks a
                    // second entry.
                    RemotePath childPath = remotePathFactory.apply(child.getPath(), fileUtilityService.isDirectory(child));
                    childPath.setExists(true);
                    childrenPaths.put(childPath.getComparePath(), childPath);
                }
            }
        }

        BackupSetConfig set = config.getConfig().serviceBackup.backup.backupSets.get(backupSetId);
        if (set != null) {
            PathSet backupPaths = set.backupPaths.pathSet.getValue();
            // The merge runs only when the selection reaches into this parent; otherwise the
            // result holds only what is on disk.
            if (backupPaths.isParentOfSelectedItem(parent.getComparePath(), true)) {
                // show any items that are selected but don't currently exist
                Collection<Path> selectedPaths = backupPaths.getAllSelectedPaths();
                for (Path p : selectedPaths) {
                    // walk up from the selected path until reaching a direct
                    // child of the current parent path
                    Path currentPath = p;
                    while (currentPath != null) {
                        // Rebuilt from the same parent on each pass; it supplies both the
                        // case-sensitivity flag and the safe path that isImmediateChildOfParent
                        // compares against.
                        PathV3 parentV3 = new PathV3(parent);
                        if (isImmediateChildOfParent(parentV3, currentPath)) {
                            RemotePath remotePath = remotePathFactory.apply(currentPath.getComparePath(), currentPath.isDirectory());
                            remotePath.setExists(false);
                            remotePath.setSelected(true);

                            if (!parentV3.isCaseSensitive()) {
                                // Only add it if we haven't already provided it
                                // to childrenPaths. Worst case linear search for
                                // childrenPaths. (no limits to map size)
                                final String curPath = currentPath.getComparePath();
                                final String curPathWSep = curPath + "/";
                                // Compares every existing key, ignoring case, against the path
                                // alone and the path plus "/". An entry already listed from disk
                                // therefore wins over a selected path that differs from it only in
                                // case or a trailing slash.
                                boolean match = childrenPaths.keySet().stream()
                                        .anyMatch(path -> path.equalsIgnoreCase(curPath) || path.equalsIgnoreCase(curPathWSep));
                                if (!match) {
                                    childrenPaths.put(remotePath.getComparePath(), remotePath);
                                }
                            } else {
                                // case-sensitive: exact match on comparePath
                                if (!childrenPaths.containsKey(currentPath.getComparePath())
                                        && !childrenPaths.containsKey(currentPath.getComparePath() + "/")) {
                                    childrenPaths.put(remotePath.getComparePath(), remotePath);
                                }
                            }

                            // move on to the next selected path
                            break;
                        }

                        // get its parent for the next iteration -- if there is
                        // one
                        if (LangUtils.hasValue(currentPath.getParentPath())) {
                            // work our way up the parent paths to see if we
                            // need to add any to the results
                            currentPath = new Path(currentPath.getParentPath(), true);
                        } else {
                            // Running out of parents ends the walk; a selected path with no
                            // ancestor that is a direct child of the parent adds nothing.
                            currentPath = null;
                        }

                    } // while there is a parent (may be null)

                } // for all selected paths
            }
        }
        // cache the childrenPaths
        if (sw.getElapsedInSeconds() > 1) { // only cache when it takes a long
                                            // time to retrieve
            try {
                // Uses the same key and parent path as the lookup at the top, so the next call for
                // this parent and set can return this map without listing the directory again.
                ExpiringCache.getInstance().put(cacheKey, parent.getComparePath(), childrenPaths);
            } catch (InvalidEntryException e) {
                // A rejected cache entry is only logged; the computed map is still returned.
                log.warn("Unable to cache children paths. " + e.getMessage(), e);
            }
        }

        return childrenPaths;
    }

    private boolean isImmediateChildOfParent(PathV3 parent, Path child) {
        // Takes the parent of the child's compare path and matches it against the parent's safe
        // path, exactly or ignoring case according to the parent's case sensitivity. Any other
        // result, including a null child parent, gives false.
        String childParent = Path.getSafeParentPath(child.getComparePath());
        String parentPath = parent.getSafePath();
        if (parent.isCaseSensitive()) {
            if (parentPath.equals(childParent)) {
                // this is a direct child
                return true;
            }
        }
        else if (parentPath.equalsIgnoreCase(childParent)) {
            // this is a direct child
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    private static RemotePath getRemotePath(String path, boolean isDirectory) {
        return new RemotePath(path, isDirectory);
    }
}
