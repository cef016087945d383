// Stand-in for the vendor's file-watcher library, written from its callers: a platform's way of watching folders for changes.
package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

public interface IFileWatcherDriver {

    void setFileWatcher(FileWatcher watcher);

    void startWatching(Collection<File> rootDirs, boolean watchSubDirs) throws Exception;

    void stopWatchingAll(Collection<File> dirs);

    void stop();

    /**
     * Makes the driver look at its queue of changes now.
     */
    void wakeup();

    void watchDirectory(File dir);

    /**
     * Regular expressions of paths whose changes are not reported.
     */
    default void setExclusions(Collection<String> exclusions) {
    }
}
