// Stand-in for the vendor's macOS volume enumerator, written from its callers: lists the volumes mounted under /Volumes (none on other platforms), the start-up volume included.
package com.renrilin.os.mac.util;

import com.renrilin.os.Volume;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class VolumeEnumerator {

    private VolumeEnumerator() {
    }

    /**
     * The start-up volume is given with "/" as its folder.
     */
    public static List<Volume> getVolumes() {
        List<Volume> result = new ArrayList<>();
        File[] mounted = new File("/Volumes").listFiles(File::isDirectory);
        if (mounted == null) {
            return result;
        }
        for (File v : mounted) {
            boolean isRoot;
            try {
                isRoot = Files.isSameFile(v.toPath(), new File("/").toPath());
            } catch (IOException e) {
                isRoot = false;
            }
            result.add(new Volume(v.getName(), isRoot ? new File("/") : v));
        }
        return result;
    }
}
