// Stand-in for the vendor's path-selection library, written from its callers.
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PathV3Util {

    private PathV3Util() {
    }

    public static Collection<PathV3> clonePathToPathV3(Collection<Path> paths) {
        List<PathV3> result = new ArrayList<>(paths.size());
        for (Path p : paths) {
            result.add(new PathV3(p));
        }
        return result;
    }

    public static Collection<PathV3> clonePathToPathV3(Collection<Path> paths, PlanUid planUid) {
        List<PathV3> result = new ArrayList<>(paths.size());
        for (Path p : paths) {
            PathV3 v3 = new PathV3(p.getSafePath(), planUid, p.isDirectory(), p.isSelected());
            v3.setCaseSensitivity(p.isCaseSensitive());
            result.add(v3);
        }
        return result;
    }
}
