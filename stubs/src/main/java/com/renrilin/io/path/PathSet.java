// Stand-in for the vendor's path-selection library, written from its callers: the selected and deselected paths of a backup set.
package com.renrilin.io.path;

import com.renrilin.utils.Os;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PathSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Path> paths = new ArrayList<>();
    private Os os;
    private boolean cleared;

    /**
     * A path equal to one already held replaces it.
     */
    public synchronized void addPath(Path path) {
        paths.remove(path);
        paths.add(path);
    }

    public synchronized void addPaths(Collection<? extends Path> newPaths) {
        for (Path p : newPaths) {
            addPath(p);
        }
    }

    public synchronized List<Path> getAllPaths() {
        return new ArrayList<>(paths);
    }

    public synchronized List<Path> getAllSelectedPaths() {
        List<Path> result = new ArrayList<>();
        for (Path p : paths) {
            if (p.isSelected()) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The selected paths that no other selected path contains.
     */
    public synchronized List<Path> getTopLevelSelectedPaths() {
        List<Path> selected = getAllSelectedPaths();
        List<Path> result = new ArrayList<>();
        for (Path p : selected) {
            boolean covered = false;
            for (Path other : selected) {
                if (other != p && !other.equals(p) && other.contains(p)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The innermost path of the set that contains the given one, or null.
     */
    synchronized Path getClosestEntry(Path path) {
        Path found = null;
        for (Path p : paths) {
            if (p.contains(path) && (found == null || found.contains(p))) {
                found = p;
            }
        }
        return found;
    }

    /**
     * True when a selected path lies below the given folder (or is the folder itself, with orSelf).
     */
    public synchronized boolean isParentOfSelectedItem(String comparePath, boolean orSelf) {
        Path parent = new Path(comparePath, true);
        for (Path p : paths) {
            if (p.isSelected() && parent.contains(p) && (orSelf || !parent.equals(p))) {
                return true;
            }
        }
        return false;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof PathSet other && paths.equals(other.paths) && os == other.os && cleared == other.cleared;
    }

    @Override
    public synchronized int hashCode() {
        return paths.hashCode();
    }

    @Override
    public synchronized String toString() {
        return "PathSet" + paths + (cleared ? " cleared" : "");
    }

    /**
     * Orders paths from the last to the first by their compare path, so children come before
     * their parents.
     */
    public static class ReversePathComparator implements Comparator<Path>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Path a, Path b) {
            return b.getComparePath().compareTo(a.getComparePath());
        }
    }
}
