package com.renrilin.os;

import com.renrilin.io.path.PathV3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The roots that selected paths can live under: the file system roots (drives on Windows) and,
 * on macOS, the volumes mounted under /Volumes.
 */
public class RootPaths {

    private static final File MAC_VOLUMES = new File("/Volumes");
    private static final Set<String> NETWORK_FILE_SYSTEMS = Set.of("nfs", "nfs4", "cifs", "smbfs", "smb3", "afpfs",
            "webdav", "fuse.sshfs", "9p");

    private final List<Volume> volumes = new ArrayList<>();

    public static RootPaths getRootPaths() {
        RootPaths rootPaths = new RootPaths();
        rootPaths.initialVolumes(getRootFiles());
        return rootPaths;
    }

    public static List<Volume> getRootFiles() {
        List<Volume> result = new ArrayList<>();
        for (File root : File.listRoots()) {
            result.add(new Volume(root.getAbsolutePath(), root));
        }
        File[] mounted = MAC_VOLUMES.listFiles(File::isDirectory);
        if (mounted != null) {
            for (File v : mounted) {
                if (!isSameFile(v, new File("/"))) {
                    result.add(new Volume(v.getName(), v));
                }
            }
        }
        return result;
    }

    /**
     * The roots on local disks, leaving out network file systems.
     */
    public static Collection<Volume> getFixedRootFiles() {
        List<Volume> result = new ArrayList<>();
        for (Volume v : getRootFiles()) {
            try {
                if (!NETWORK_FILE_SYSTEMS.contains(Files.getFileStore(v.getRootDir().toPath()).type())) {
                    result.add(v);
                }
            } catch (IOException e) {
                // not mounted any more
            }
        }
        return result;
    }

    /**
     * The name under /Volumes of the macOS start-up volume; null elsewhere.
     */
    public static String getMacRootVolumeName() {
        File[] mounted = MAC_VOLUMES.listFiles();
        if (mounted != null) {
            for (File v : mounted) {
                if (isSameFile(v, new File("/"))) {
                    return v.getName();
                }
            }
        }
        return null;
    }

    private static boolean isSameFile(File a, File b) {
        try {
            return Files.isSameFile(a.toPath(), b.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public static Volume newVolume(PathV3 path) {
        return new Volume(path.getName(), new File(path.getSafePath()));
    }

    public synchronized void initialVolumes(List<Volume> newVolumes) {
        volumes.clear();
        volumes.addAll(newVolumes);
    }

    public synchronized Collection<PathV3> getPaths() {
        List<PathV3> paths = new ArrayList<>();
        for (Volume v : volumes) {
            paths.add(new PathV3(v.getRootDir(), true));
        }
        return paths;
    }

    /**
     * True when the innermost root holding the path is mounted.
     */
    public synchronized boolean hasRootOnDisk(PathV3 path) {
        PathV3 best = null;
        for (PathV3 root : getPaths()) {
            if (root.contains(path) && (best == null || best.contains(root))) {
                best = root;
            }
        }
        return best != null && new File(best.getSafePath()).exists();
    }

    @Override
    public synchronized String toString() {
        return "RootPaths" + volumes;
    }
}
