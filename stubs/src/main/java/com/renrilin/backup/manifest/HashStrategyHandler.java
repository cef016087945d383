// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The hash strategy version of each archive (source and target), as the authority tells it. */
public final class HashStrategyHandler {

    private static final Map<BackupId, Integer> VERSIONS = new ConcurrentHashMap<>();

    private HashStrategyHandler() {
    }

    public static void setHashStrategyVersionForBackupId(BackupId backupId, int version) {
        VERSIONS.put(backupId, version);
    }

    public static void clear() {
        VERSIONS.clear();
    }
}
