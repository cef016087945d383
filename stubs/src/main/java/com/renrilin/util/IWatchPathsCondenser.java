// Stand-in for the vendor's utilities, written from its callers: reduces the paths to watch to those not already covered.
package com.renrilin.util;

import java.util.Collection;
import java.util.Set;

import com.renrilin.io.path.PathV3;

public interface IWatchPathsCondenser {

    /** The paths without those inside another of the paths, which a recursive watch of that one covers. */
    Set<PathV3> condenseV3WatchPaths(Collection<PathV3> paths);
}
