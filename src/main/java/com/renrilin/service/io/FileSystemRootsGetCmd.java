/*
 * Builds a sorted map of filesystem roots for a backup set. Mounted volumes are added first and
 * marked as existing, using MacRootRemotePath on macOS and a directory RemotePath of the absolute
 * root directory elsewhere. If the set has a config, each top-level selected path then contributes
 * its root. That root is added as a non-existent entry only when no mounted volume already has
 * that key. Without a config, only the mounted roots are returned.
 */
package com.renrilin.service.io;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.service.ClientCmd;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

public class FileSystemRootsGetCmd extends ClientCmd<Map<String, RemotePath>> {

    private final long backupSetId;

    @Inject
    private IServiceConfig config;

    public FileSystemRootsGetCmd(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    @Override
    public Map<String, RemotePath> exec() {
        Map<String, RemotePath> rootPaths = new TreeMap<String, RemotePath>();
        List<Volume> rootFiles = getRootFiles();

        // The TreeMap orders keys by itself; this sort only fixes the order of the puts, which
        // decides which volume stays when two give the same compare path.
        Collections.sort(rootFiles);

        boolean isMac = SystemProperties.isOs(Os.Macintosh);
        for (Volume rootFile : rootFiles) {
            RemotePath rootPath = isMac ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
                    : new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
            rootPath.setExists(true);
            rootPaths.put(rootPath.getComparePath(), rootPath);
        }

        BackupSetConfig set = getBackupSetConfig();
        if (null == set) {
            return rootPaths;
        }

        PathSet backupPaths = set.backupPaths.pathSet.getValue();
        Collection<Path> paths = backupPaths.getTopLevelSelectedPaths();
        for (Path p : paths) {
            String root = getRoot(p.getComparePath());
            if (!rootPaths.containsKey(root)) {
                RemotePath path = new RemotePath(root, true);
                path.setExists(false);
                rootPaths.put(root, path);
            }
        }

        return rootPaths;
    }

    /**
     * Returns the path up to and including its first slash, or, for paths under /Volumes/ in any
     * case, up to the slash after the volume name. For example, "/Volumes/Data/x" gives
     * "/Volumes/Data/" and "/home/u" gives "/". "/Volumes/Data" has no second slash and falls
     * through to "/". A null or empty path gives null, and a path with no slash fails the state
     * check.
     */
    private static String getRoot(String fullPath) {
        if (!LangUtils.hasValue(fullPath)) {
            return null; // anomaly
        }
        String volumes = "/Volumes/".toLowerCase();
        if (fullPath.toLowerCase().startsWith(volumes)) {
            // skip past Volumes directory on MacOS X
            int index = fullPath.indexOf('/', volumes.length());
            if (index > 0) {
                String root = fullPath.substring(0, index + 1); // include the
                                                                // last slash
                return root;
            }
        }
        int index = fullPath.indexOf('/');
        Preconditions.checkState(index >= 0);
        String root = fullPath.substring(0, index + 1); // include the last
                                                        // slash
        return root;
    }

    /**
     * exec sorts this list in place, so it must be modifiable.
     */
    List<Volume> getRootFiles() {
        return RootPaths.getRootFiles();
    }

    /**
     * A null result makes exec return only the mounted volume roots.
     */
    BackupSetConfig getBackupSetConfig() {
        return config.getConfig().serviceBackup.backup.backupSets.get(backupSetId);
    }
}
