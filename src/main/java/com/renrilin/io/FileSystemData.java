package com.renrilin.io;

import com.renrilin.io.path.Path;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether file systems tell letter case apart, found out once per file store.
 */
public class FileSystemData {

    private final Map<FileStore, Boolean> caseSensitiveByStore = new ConcurrentHashMap<>();

    /**
     * Decided from the nearest existing folder of the file; the platform default where none exists.
     */
    public boolean isCaseSensitive(File file) {
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return new Path(file, false).isCaseSensitive();
        }
        try {
            FileStore store = Files.getFileStore(existing.toPath());
            final File probe = existing;
            return caseSensitiveByStore.computeIfAbsent(store, s -> {
                Path p = new Path(probe, probe.isDirectory());
                p.determineCaseSensitivityFromFileSystem();
                return p.isCaseSensitive();
            });
        } catch (java.io.IOException e) {
            return new Path(file, false).isCaseSensitive();
        }
    }
}
