// Stand-in for the vendor's utilities, written from its callers: reduces the paths to watch to those not already covered.
package com.renrilin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.renrilin.io.path.PathV3;

public class WatchPathsCondenser implements IWatchPathsCondenser {

    @Override
    public Set<PathV3> condenseV3WatchPaths(final Collection<PathV3> paths) {
        final List<PathV3> sorted = new ArrayList<>(new HashSet<>(paths));
        // Shorter paths first, so each path is only checked against those that may hold it.
        sorted.sort(Comparator.comparingInt((PathV3 p) -> p.getComparePath().length()));
        final List<PathV3> kept = new ArrayList<>();
        for (PathV3 p : sorted) {
            if (kept.stream().noneMatch(k -> k.isDirectory() && k.contains(p))) {
                kept.add(p);
            }
        }
        return new HashSet<>(kept);
    }
}
