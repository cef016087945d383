/*
 * Collects root paths in memory and walks each one with the same visitor through
 * FilesUtilityService, in the order the paths were first added.
 */
package com.renrilin.scan;

import com.renrilin.engine.v3.fileactivity.scan.FileScanningVisitor;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

public class UnpersistedFileWalker implements IFileWalker {
    private final static Logger log = LoggerFactory.getLogger(UnpersistedFileWalker.class);

    /**
     * LinkedHashSet keeps insertion order and ignores a path equal to one already added.
     */
    private final Set<Path> paths = new LinkedHashSet<Path>();
    private final FilesUtilityService filesUtilityService;

    public UnpersistedFileWalker() {
        this(new FilesUtilityService());
    }

    /**
     * Package-private so a different FilesUtilityService can be supplied; the public constructor
     * creates a default one.
     */
    UnpersistedFileWalker(FilesUtilityService filesUtilityService) {
        this.filesUtilityService = filesUtilityService;
    }

    @Override
    public void addPath(Path path) {
        log.debug("Adding path: {}", path);
        paths.add(path);
    }

    @Override
    public void walkFileTree(FileScanningVisitor visitor) throws IOException {
        // An IOException from one root, such as ScanInterruptedException, ends the loop and leaves
        // later roots unwalked.
        for (Path p : paths) {
            log.debug("Starting scan of path: {}", p);
            filesUtilityService.walkFileTree(p, visitor);
        }
    }
}
