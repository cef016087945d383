/*
 * Provides an IFileWatcherDriver whose methods all return without doing anything, so a file change
 * publisher can run with no file system events reaching its watcher; startWatching declares
 * Exception but never throws it.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.Collection;

public class NoopFileWatcherDriver implements IFileWatcherDriver {

    @Override
    public void setFileWatcher(FileWatcher watcher) {
    }

    @Override
    public void startWatching(Collection<File> rootDirs, boolean watchSubDirs) throws Exception {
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
