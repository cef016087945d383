package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.IJob;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * A job of copy tasks: each copies a file or folder into a destination folder, keeping its name,
 * and with MOVE removes the source afterwards. Progress and errors are kept for the UI.
 */
public class CopyJob implements IJob, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(CopyJob.class);

    public enum Option {
        /** remove the source once it is copied */
        MOVE,
        /** fail when the destination already holds the item */
        CONFLICT_ERROR,
        /** replace what the destination already holds */
        CONFLICT_OVERWRITE
    }

    public enum Error {
        SYSTEM, FILE_NOT_FOUND, DESTINATION_NOT_FOUND, DESTINATION_NOT_DIRECTORY, DESTINATION_UNAVAILABLE,
        DESTINATION_EXISTS, DRIVE_PATH_ALREADY_USED
    }

    public static class CopyTask implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String source;
        private final String destination;
        private final Option option;

        public CopyTask(String source, String destination, Option option) {
            this.source = source;
            this.destination = destination;
            this.option = option;
        }

        public String getSource() {
            return source;
        }

        public String getDestination() {
            return destination;
        }

        public Option getOption() {
            return option;
        }

        @Override
        public String toString() {
            return "CopyTask[" + source + " -> " + destination + ", " + option + "]";
        }
    }

    private final long id;
    private final List<CopyTask> tasks = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();
    private final List<String> errorMessages = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean done;
    private volatile boolean canceled;
    private volatile boolean paused;
    private long startedInMillis;
    private long stoppedInMillis;
    private long totalNumFiles;
    private long totalNumBytes;
    private long completedNumFiles;
    private long completedNumBytes;

    public CopyJob(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public synchronized void add(CopyTask task) {
        tasks.add(task);
    }

    public synchronized List<CopyTask> getTasks() {
        return new ArrayList<>(tasks);
    }

    public synchronized CopyTask getFirstTask() {
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public synchronized void setError(Error error) {
        setError(error, null);
    }

    public synchronized void setError(Error error, String message) {
        errors.add(error);
        errorMessages.add(message);
    }

    public synchronized boolean isError() {
        return !errors.isEmpty();
    }

    public synchronized Error getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getStartedInMillis() {
        return startedInMillis;
    }

    public void setStartedInMillis(long startedInMillis) {
        this.startedInMillis = startedInMillis;
    }

    public long getDurationInMillis() {
        if (startedInMillis == 0) {
            return 0;
        }
        return (stoppedInMillis > 0 ? stoppedInMillis : System.currentTimeMillis()) - startedInMillis;
    }

    public long getTotalNumFiles() {
        return totalNumFiles;
    }

    public long getTotalNumBytes() {
        return totalNumBytes;
    }

    public long getCompletedNumFiles() {
        return completedNumFiles;
    }

    public long getCompletedNumBytes() {
        return completedNumBytes;
    }

    /**
     * Stops the job; canceled marks it as given up rather than paused, to be run again.
     */
    @Override
    public void stop(boolean canceled) {
        this.canceled = canceled;
        this.running = false;
        this.stoppedInMillis = System.currentTimeMillis();
    }

    /**
     * Runs the tasks in order; the first failure records an error and ends the job.
     */
    @Override
    public void run() {
        running = true;
        startedInMillis = System.currentTimeMillis();
        try {
            for (CopyTask task : getTasks()) {
                count(new File(task.getSource()));
            }
            for (CopyTask task : getTasks()) {
                if (isStopped()) {
                    return;
                }
                runTask(task);
            }
            done = !isError() && !isStopped();
        } catch (IOException e) {
            log.warn("Copy failed; job={}", this, e);
            setError(Error.SYSTEM, e.toString());
        } finally {
            running = false;
            stoppedInMillis = System.currentTimeMillis();
        }
    }

    private boolean isStopped() {
        return canceled || !running;
    }

    private void count(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    count(c);
                }
            }
        } else if (f.exists()) {
            totalNumFiles++;
            totalNumBytes += f.length();
        }
    }

    private void runTask(CopyTask task) throws IOException {
        Path source = new File(task.getSource()).toPath();
        Path destDir = new File(task.getDestination()).toPath();
        if (!Files.exists(source)) {
            setError(Error.FILE_NOT_FOUND, task.getSource());
            return;
        }
        if (!Files.isDirectory(destDir)) {
            setError(Error.DESTINATION_NOT_DIRECTORY, task.getDestination());
            return;
        }
        Path target = destDir.resolve(source.getFileName());
        if (Files.exists(target) && task.getOption() == Option.CONFLICT_ERROR) {
            setError(Error.DESTINATION_EXISTS, target.toString());
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return isStopped() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                completedNumFiles++;
                completedNumBytes += attrs.size();
                return isStopped() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }
        });
        if (task.getOption() == Option.MOVE && !isStopped() && !new FileUtilityService().deleteAll(source.toFile())) {
            log.warn("Copied but unable to remove the source; task={}", task);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", tasks=" + tasks + ", errors=" + errors + " " + errorMessages + "]";
    }
}
