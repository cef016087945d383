// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.BackupSetId;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The backup sets by id; there is always the default set 1. Every change replaces the value, so
 * listeners hear of it (BackupSetsModifiedEvent). A lower priority number backs up first.
 */
public class BackupSetsConfigMap extends ConfigItem<LinkedHashMap<Long, BackupSetConfig>> {

    private static final String USER_HOME_VARIABLE = "${user.home}";

    private transient boolean lockedPathsReplaced;

    /** Starts with the default set, set as the value so that it is saved with its changes. */
    public BackupSetsConfigMap() {
        super(new LinkedHashMap<>());
        final LinkedHashMap<Long, BackupSetConfig> sets = new LinkedHashMap<>();
        sets.put(BackupSetConfig.DEFAULT_ID, new BackupSetConfig());
        setValue(sets);
    }

    public BackupSetConfig get(long id) {
        return map().get(id);
    }

    public Optional<BackupSetConfig> getBackupSetById(long id) {
        return Optional.ofNullable(get(id));
    }

    public List<BackupSetConfig> values() {
        return new ArrayList<>(map().values());
    }

    /** The same as {@link #values()}, for Kotlin's property syntax. */
    public List<BackupSetConfig> getValues() {
        return values();
    }

    public boolean isDestination(long guid) {
        return map().values().stream().anyMatch(set -> set.isDestination(guid));
    }

    public synchronized void add(BackupSetConfig set) {
        final LinkedHashMap<Long, BackupSetConfig> copy = new LinkedHashMap<>(map());
        copy.put(set.getId(), set);
        setValue(copy);
    }

    /** Adds a new set of this name, last in priority. */
    public synchronized BackupSetConfig addNewBackupSet(String name) {
        final BackupSetConfig set = new BackupSetConfig();
        set.setId(UniqueId.generateId());
        set.setName(name);
        set.setPriority(Integer.MAX_VALUE);
        add(set);
        reorderBackupSets();
        return set;
    }

    /** Removes the set; false when there is no set with this id. */
    public synchronized boolean remove(long id) {
        final LinkedHashMap<Long, BackupSetConfig> copy = new LinkedHashMap<>(map());
        if (copy.remove(id) == null) {
            return false;
        }
        setValue(copy);
        return true;
    }

    /** The given sets, first to back up first. */
    public List<BackupSetId> prioritizeBackupSets(Set<BackupSetId> backupSetIds) {
        return sortedByPriority().stream()
                .map(set -> BackupSetId.of(set.getId()))
                .filter(backupSetIds::contains)
                .collect(Collectors.toList());
    }

    /** Numbers the priorities 1, 2, ... in their present order, e.g. after a new set came in last. */
    public synchronized void reorderBackupSets() {
        int priority = 1;
        for (BackupSetConfig set : sortedByPriority()) {
            if (set.priority.getValue() == null || set.priority.getValue() != priority) {
                set.setPriority(priority);
            }
            priority++;
        }
    }

    /**
     * Replaces the user home variable in the selected paths of every set by this computer's user
     * home; true when any path was replaced, so the authority should get the config back.
     */
    public synchronized boolean isPathVariablesReplaced() {
        final String userHome = System.getProperty("user.home");
        boolean replaced = false;
        for (BackupSetConfig set : map().values()) {
            final PathSet pathSet = set.backupPaths.pathSet.getValue();
            if (pathSet == null || pathSet.getAllPaths().stream().noneMatch(p -> p.getSafePath().contains(USER_HOME_VARIABLE))) {
                continue;
            }
            final List<Path> paths = new ArrayList<>();
            for (Path p : pathSet.getAllPaths()) {
                final Path resolved = new Path(p.getSafePath().replace(USER_HOME_VARIABLE, userHome), p.isDirectory());
                resolved.setSelected(p.isSelected());
                paths.add(resolved);
            }
            final PathSet newPathSet = new PathSet();
            newPathSet.addPaths(paths);
            final boolean locked = set.backupPaths.pathSet.isLocked();
            set.backupPaths.pathSet.setLocked(false);
            set.backupPaths.pathSet.setValue(newPathSet);
            set.backupPaths.pathSet.setLocked(locked);
            lockedPathsReplaced |= locked;
            replaced = true;
        }
        return replaced;
    }

    /** True when user home paths were replaced in a set whose paths the authority locked. */
    public boolean shouldOverrideLockForChangedUserHome() {
        return lockedPathsReplaced;
    }

    private List<BackupSetConfig> sortedByPriority() {
        final List<BackupSetConfig> sets = new ArrayList<>(map().values());
        sets.sort(Comparator.comparing(set -> set.priority.getValue() == null ? Integer.MAX_VALUE : set.priority.getValue()));
        return sets;
    }

    private LinkedHashMap<Long, BackupSetConfig> map() {
        final LinkedHashMap<Long, BackupSetConfig> map = getValue();
        return map == null ? new LinkedHashMap<>() : map;
    }
}
