package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * An open file: its channel and, when asked for, a lock on it.
 */
public class FileHandle {

    private final File file;
    private FileChannel channel;
    private FileLock lock;

    public FileHandle(File file) {
        this.file = file;
    }

    public void open(boolean lock) throws IOException {
        open(lock, false);
    }

    /**
     * Opens for reading, or for writing (creating the file) with write; with lock, also takes a
     * lock on the whole file, failing with FileLockException when another process holds one.
     */
    public void open(boolean lock, boolean write) throws IOException {
        channel = write
                ? FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
                : FileChannel.open(file.toPath(), StandardOpenOption.READ);
        if (lock) {
            this.lock = channel.tryLock(0L, Long.MAX_VALUE, !write);
            if (this.lock == null) {
                channel.close();
                throw new FileLockException("File is locked: " + file);
            }
        }
    }

    public FileChannel getFileChannel() {
        return channel;
    }

    /**
     * Releases the lock and closes the channel; a null handle is ignored.
     */
    public static void close(FileHandle handle) {
        if (handle == null) {
            return;
        }
        try {
            if (handle.lock != null && handle.lock.isValid()) {
                handle.lock.release();
            }
        } catch (IOException ignore) {
            // closing the channel below releases it as well
        }
        IOUtil.close(handle.channel);
    }
}
