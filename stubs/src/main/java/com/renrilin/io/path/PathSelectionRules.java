// Stand-in for the vendor's path-selection library, written from its callers: a backup set's selection together with the user, system and host exclusion patterns it is applied with.
package com.renrilin.io.path;

import com.renrilin.utils.IPatternList;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PathSelectionRules implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum SelectedCode {
        SELECTED, NOT_SELECTED, PARTIALLY_SELECTED, EXCLUDED
    }

    private PathSet pathSet;
    private final IPatternList userExcludes;
    private final IPatternList systemExcludes;
    private final IPatternList hostSystemExcludes;

    public PathSelectionRules(PathSet pathSet, IPatternList userExcludes, IPatternList systemExcludes,
            IPatternList hostSystemExcludes) {
        // A backup set that has selected nothing yet holds no path set: the rules then select nothing.
        this.pathSet = pathSet != null ? pathSet : new PathSet();
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
        this.hostSystemExcludes = hostSystemExcludes;
    }

    public IPatternList getUserExcludes() {
        return userExcludes;
    }

    public IPatternList getSystemExcludes() {
        return systemExcludes;
    }

    public IPatternList getHostSystemExcludes() {
        return hostSystemExcludes;
    }

    public List<IPatternList> getAllExcludes() {
        List<IPatternList> all = new ArrayList<>();
        for (IPatternList l : new IPatternList[] { userExcludes, systemExcludes, hostSystemExcludes }) {
            if (l != null) {
                all.add(l);
            }
        }
        return all;
    }

    public Collection<Path> getAllPaths() {
        return pathSet.getAllPaths();
    }

    public Collection<Path> getAllSelectedPaths() {
        return pathSet.getAllSelectedPaths();
    }

    public Collection<Path> getTopLevelSelectedPaths() {
        return pathSet.getTopLevelSelectedPaths();
    }

    private static boolean matches(IPatternList patterns, Path path) {
        return patterns != null && patterns.match(path.getComparePath());
    }

    public boolean isExcludedForUser(Path path) {
        return matches(userExcludes, path);
    }

    public boolean isExcludedForSystem(Path path) {
        return matches(systemExcludes, path);
    }

    public boolean isExcludedForHost(Path path) {
        return matches(hostSystemExcludes, path);
    }

    /**
     * The host exclusions apply only to a hosted (cloud) destination.
     */
    public boolean isExcluded(Path path, boolean isHosted) {
        return isExcludedForUser(path) || isExcludedForSystem(path) || isHosted && isExcludedForHost(path);
    }

    /**
     * True when some path of the set, selected or not, is this path or contains it.
     */
    public boolean isWithinPathSet(Path path) {
        return pathSet.getClosestEntry(path) != null;
    }

    /**
     * True when the path is selected through its closest entry, or is a folder above a selected
     * path.
     */
    public boolean isSelectedOrParent(Path path) {
        Path entry = pathSet.getClosestEntry(path);
        return entry != null && entry.isSelected() || pathSet.isParentOfSelectedItem(path.getComparePath(), false);
    }

    public SelectedCode getSelectedCode(Path path) {
        if (isExcludedForUser(path) || isExcludedForSystem(path)) {
            return SelectedCode.EXCLUDED;
        }
        Path entry = pathSet.getClosestEntry(path);
        if (entry != null && entry.isSelected()) {
            return SelectedCode.SELECTED;
        }
        if (path.isDirectory() && pathSet.isParentOfSelectedItem(path.getComparePath(), false)) {
            return SelectedCode.PARTIALLY_SELECTED;
        }
        return SelectedCode.NOT_SELECTED;
    }

    /**
     * Like getSelectedCode, and EXCLUDED as well when a folder above the path is excluded.
     */
    public SelectedCode getSelectedCodeCheckParents(Path path) {
        for (Path parent = path.getParent(); parent != null; parent = parent.getParent()) {
            if (isExcludedForUser(parent) || isExcludedForSystem(parent)) {
                return SelectedCode.EXCLUDED;
            }
        }
        return getSelectedCode(path);
    }

    /**
     * A readable account of how the rules decide about the path.
     */
    public String analyze(Path path) {
        StringBuilder sb = new StringBuilder();
        sb.append("Path: ").append(path.getSafePath()).append(path.isDirectory() ? " (directory)" : "").append('\n');
        sb.append("Closest selection entry: ").append(pathSet.getClosestEntry(path)).append('\n');
        sb.append("Within path set: ").append(isWithinPathSet(path)).append('\n');
        sb.append("Selected or parent of selected: ").append(isSelectedOrParent(path)).append('\n');
        sb.append("Excluded by user excludes: ").append(isExcludedForUser(path)).append('\n');
        sb.append("Excluded by system excludes: ").append(isExcludedForSystem(path)).append('\n');
        sb.append("Excluded by host excludes: ").append(isExcludedForHost(path)).append('\n');
        sb.append("Selected code (with parents): ").append(getSelectedCodeCheckParents(path));
        return sb.toString();
    }

    /**
     * SHA-256 over the selection and the checksums of the three exclusion lists.
     */
    public byte[] getChecksum() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path p : pathSet.getAllPaths()) {
                digest.update((p.getComparePath() + (p.isSelected() ? "+" : "-") + '\n').getBytes(StandardCharsets.UTF_8));
            }
            for (IPatternList l : new IPatternList[] { userExcludes, systemExcludes, hostSystemExcludes }) {
                digest.update(String.valueOf(l == null ? null : l.getSHA256Checksum()).getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object clone() {
        try {
            PathSelectionRules copy = (PathSelectionRules) super.clone();
            copy.pathSet = new PathSet();
            copy.pathSet.addPaths(pathSet.getAllPaths());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "PathSelectionRules[pathSet=" + pathSet + ", userExcludes=" + userExcludes + ", systemExcludes="
                + systemExcludes + ", hostSystemExcludes=" + hostSystemExcludes + "]";
    }
}
