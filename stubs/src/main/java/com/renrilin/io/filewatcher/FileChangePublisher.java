// Stand-in for the vendor's file-watcher library, written from its callers: turns a driver's change reports into events for the registered listeners.
package com.renrilin.io.filewatcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.RootChangedEvent;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileChangePublisher implements FileWatcher {

    /**
     * Hands an event to every listener registered for its type.
     */
    protected final class Publisher {
        public void send(IEvent event) {
            listeners.forEach((listener, type) -> {
                if (type.isInstance(event)) {
                    listener.handleEvent(event);
                }
            });
        }
    }

    private final IFileWatcherDriver driver;
    private final Map<IListener, Class<? extends IEvent>> listeners = new ConcurrentHashMap<>();
    protected final Publisher pub = new Publisher();

    public FileChangePublisher(IFileWatcherDriver driver) {
        this.driver = driver;
        driver.setFileWatcher(this);
    }

    protected IFileWatcherDriver getDriver() {
        return driver;
    }

    public void addListener(IListener listener, Class<? extends IEvent> type) {
        listeners.put(listener, type);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    public void startWatching(Collection<File> rootDirs) throws Exception {
        driver.startWatching(rootDirs, true);
    }

    public void stopWatchingAll(Collection<File> dirs) {
        driver.stopWatchingAll(dirs);
    }

    /**
     * Adds a folder found during a scan to the ones watched.
     */
    public void watchDirectory(File dir) {
        driver.watchDirectory(dir);
    }

    public void stop() {
        driver.stop();
    }

    @Override
    public void fileCreated(String filename, Boolean isDirectory) {
        pub.send(new FileEvent(filename, isDirectory));
    }

    @Override
    public void fileModified(String filename, Boolean isDirectory) {
        pub.send(new FileEvent(filename, isDirectory));
    }

    @Override
    public void fileDeleted(String filename, Boolean isDirectory) {
        pub.send(new FileEvent(filename, isDirectory));
    }

    @Override
    public void rootChanged(String root) {
        pub.send(new RootChangedEvent(root));
    }
}
