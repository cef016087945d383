// Stand-in for the vendor's path-selection library, written from its callers: a selected or deselected file or folder of a backup selection, kept with '/' separators.
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Locale;

public class Path implements Serializable, Comparable<Path> {

    private static final long serialVersionUID = 1L;

    static final String SEP = "/";

    private String path;
    private boolean directory;
    private PlanUid planUid;
    private boolean selected;
    private boolean undetermined;
    private Boolean isCaseSensitive;

    public Path(String path, boolean directory) {
        this(path, null, directory, true);
    }

    public Path(File file, boolean directory) {
        this(file.getAbsolutePath(), directory);
    }

    public Path(String path, PlanUid planUid, boolean directory, boolean selected) {
        this.path = getSafePath(path);
        this.planUid = planUid;
        this.directory = directory;
        this.selected = selected;
    }

    /**
     * '/' separators and no trailing separator, except for a root such as "/" or "C:/".
     */
    public static String getSafePath(String path) {
        String p = path.replace('\\', '/');
        while (p.length() > 1 && p.endsWith(SEP) && !isRoot(p)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static boolean isRoot(String safePath) {
        return safePath.equals(SEP) || safePath.matches("[A-Za-z]:/?") || safePath.matches("//[^/]+/[^/]+/?");
    }

    /**
     * The parent of a path in its safe form, or null for a root or a bare name.
     */
    public static String getSafeParentPath(String path) {
        String p = getSafePath(path);
        if (isRoot(p)) {
            return null;
        }
        int i = p.lastIndexOf('/');
        if (i < 0) {
            return null;
        }
        String parent = p.substring(0, i + 1);
        return isRoot(parent) ? parent : getSafePath(parent);
    }

    static boolean defaultCaseSensitivity() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return !(os.startsWith("windows") || os.startsWith("mac"));
    }

    public String getSafePath() {
        return path;
    }

    /**
     * The safe path, with a trailing '/' for a folder so that a prefix test finds its contents only.
     */
    public String getComparePath() {
        return directory && !path.endsWith(SEP) ? path + SEP : path;
    }

    public String getName() {
        if (isRoot(path)) {
            return path;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getParentPath() {
        return getSafeParentPath(path);
    }

    public Path getParent() {
        String parent = getParentPath();
        return parent == null ? null : new Path(parent, planUid, true, selected);
    }

    public boolean isDirectory() {
        return directory;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isUndetermined() {
        return undetermined;
    }

    public void setUndetermined(boolean undetermined) {
        this.undetermined = undetermined;
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive != null ? isCaseSensitive : defaultCaseSensitivity();
    }

    public void setCaseSensitivity(boolean caseSensitive) {
        this.isCaseSensitive = caseSensitive;
    }

    /**
     * Looks the path up under its other letter case: when that finds the same file, the file
     * system ignores case. A path that does not exist keeps the platform default.
     */
    public void determineCaseSensitivityFromFileSystem() {
        File file = new File(path);
        String flipped = flipCase(file.getName());
        if (!file.exists() || flipped.equals(file.getName())) {
            isCaseSensitive = defaultCaseSensitivity();
            return;
        }
        File other = new File(file.getParentFile(), flipped);
        try {
            isCaseSensitive = !(other.exists() && Files.isSameFile(file.toPath(), other.toPath()));
        } catch (IOException e) {
            isCaseSensitive = defaultCaseSensitivity();
        }
    }

    private static String flipCase(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /**
     * True when other is this path or lies inside this folder.
     */
    public boolean contains(Path other) {
        String mine = getComparePath();
        String theirs = other.getComparePath();
        if (isCaseSensitive()) {
            return theirs.equals(mine) || directory && theirs.startsWith(mine) || path.equals(other.path);
        }
        return theirs.equalsIgnoreCase(mine) || path.equalsIgnoreCase(other.path)
                || directory && theirs.regionMatches(true, 0, mine, 0, mine.length());
    }

    @Override
    public int compareTo(Path o) {
        return getComparePath().compareTo(o.getComparePath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Path other)) {
            return false;
        }
        return directory == other.directory
                && (isCaseSensitive() ? path.equals(other.path) : path.equalsIgnoreCase(other.path));
    }

    @Override
    public int hashCode() {
        return (isCaseSensitive() ? path : path.toLowerCase(Locale.ROOT)).hashCode() * 31 + (directory ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + (directory ? " dir" : "") + (selected ? " selected" : " deselected")
                + (planUid != null ? " plan=" + planUid : "") + "]";
    }
}
