// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The versions of one file. */
public class VersionSet {

    private final ArrayList<Version> versions = new ArrayList<>();

    public VersionSet() {
    }

    /** The set from the flattened form of {@link #toBytes()}. */
    public VersionSet(Object[] flattened) {
        for (Object bytes : flattened) {
            versions.add((Version) ObjectBytes.fromBytes((byte[]) bytes));
        }
    }

    public synchronized void addAll(Collection<Version> more) {
        versions.addAll(more);
    }

    public synchronized List<Version> getVersions() {
        return new ArrayList<>(versions);
    }

    /** The versions flattened for a message: each one's bytes. */
    public synchronized Object[] toBytes() {
        return versions.stream().map(v -> ObjectBytes.toBytes(v, false)).toArray();
    }
}
