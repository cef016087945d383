// Stand-in for the vendor's path-selection library, written from its callers.
package com.renrilin.io.path;

public final class PathValidator {

    private PathValidator() {
    }

    /**
     * A UNC path names a network share: \\server\share or //server/share.
     */
    public static boolean isUncPath(String path) {
        return path.startsWith("\\\\") || path.startsWith("//");
    }
}
