// Stand-in for the vendor's inotify watcher driver, written from its callers: watches the selected folders with the JDK WatchService (inotify on Linux) and reports changes of selected files.
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyFileWatcherDriver.class);

    private final IBackupPathsRules rules;
    private final WatchService watchService;
    private final Map<WatchKey, Path> watched = new ConcurrentHashMap<>();
    private volatile List<Pattern> exclusions = List.of();
    private volatile FileWatcher watcher;
    private volatile boolean watchSubDirs = true;
    private Thread thread;

    public JNAInotifyFileWatcherDriver(IBackupPathsRules rules) throws IOException {
        this.rules = rules;
        this.watchService = FileSystems.getDefault().newWatchService();
    }

    @Override
    public void setFileWatcher(FileWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> rootDirs, boolean watchSubDirs) throws Exception {
        this.watchSubDirs = watchSubDirs;
        for (File root : rootDirs) {
            register(root.toPath(), watchSubDirs);
        }
        if (thread == null) {
            thread = new Thread(this::run, "inotify-watcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void register(Path dir, boolean recursive) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try {
            if (!recursive) {
                watchDir(dir);
                return;
            }
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
                    if (isExcluded(d)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    watchDir(d);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.warn("Unable to watch dir={}", dir, e);
        }
    }

    private void watchDir(Path dir) throws IOException {
        WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        watched.put(key, dir);
    }

    private boolean isExcluded(Path p) {
        String s = p.toString();
        for (Pattern pattern : exclusions) {
            if (pattern.matcher(s).matches() || pattern.matcher(s + "/").matches()) {
                return true;
            }
        }
        return false;
    }

    private void run() {
        try {
            while (true) {
                WatchKey key = watchService.take();
                process(key);
                for (WatchKey more = watchService.poll(); more != null; more = watchService.poll()) {
                    process(more);
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            log.info("File watching stopped");
        }
    }

    private void process(WatchKey key) {
        Path dir = watched.get(key);
        for (WatchEvent<?> event : key.pollEvents()) {
            if (event.kind() == StandardWatchEventKinds.OVERFLOW || dir == null) {
                log.warn("File watch events were lost in dir={}", dir);
                continue;
            }
            Path path = dir.resolve((Path) event.context());
            File file = path.toFile();
            if (isExcluded(path)) {
                continue;
            }
            boolean isDir = Files.isDirectory(path);
            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && isDir && watchSubDirs) {
                register(path, true);
            }
            FileWatcher w = watcher;
            if (w == null || !rules.isSelected(file)) {
                continue;
            }
            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                w.fileCreated(path.toString(), isDir);
            } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                w.fileModified(path.toString(), isDir);
            } else {
                w.fileDeleted(path.toString(), null);
            }
        }
        if (!key.reset()) {
            watched.remove(key);
            if (dir != null && watcher != null && !Files.exists(dir)) {
                watcher.rootChanged(dir.toString());
            }
        }
    }

    @Override
    public void stopWatchingAll(Collection<File> dirs) {
        for (File d : dirs) {
            Path root = d.toPath();
            watched.entrySet().removeIf(e -> {
                if (e.getValue().startsWith(root)) {
                    e.getKey().cancel();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public synchronized void stop() {
        watched.keySet().forEach(WatchKey::cancel);
        watched.clear();
        try {
            watchService.close();
        } catch (IOException e) {
            log.debug("Closing watch service: {}", e.toString());
        }
        thread = null;
    }

    @Override
    public void wakeup() {
        // the watch thread takes events as they come; there is no queue to flush
    }

    @Override
    public void watchDirectory(File dir) {
        register(dir.toPath(), watchSubDirs);
    }

    @Override
    public void setExclusions(Collection<String> patterns) {
        List<Pattern> compiled = new ArrayList<>();
        if (patterns != null) {
            for (String p : patterns) {
                try {
                    compiled.add(Pattern.compile(p));
                } catch (PatternSyntaxException e) {
                    log.warn("Ignoring bad exclusion pattern={}", p);
                }
            }
        }
        this.exclusions = List.copyOf(compiled);
    }
}
