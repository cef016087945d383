// Stand-in for the vendor's macOS FSEvents watcher driver: that native API is not available here, so starting to watch fails and the callers fall back to scanning.
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.File;
import java.util.Collection;

public class FSEventsWatcherDriver implements IFileWatcherDriver {

    public FSEventsWatcherDriver(boolean watchRoot, IThrottlerInstance throttler) {
    }

    @Override
    public void setFileWatcher(FileWatcher watcher) {
    }

    @Override
    public void startWatching(Collection<File> rootDirs, boolean watchSubDirs) throws Exception {
        throw new UnsupportedOperationException("macOS FSEvents file watching is not available");
    }

    @Override
    public void stopWatchingAll(Collection<File> dirs) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void wakeup() {
    }

    @Override
    public void watchDirectory(File dir) {
    }
}
