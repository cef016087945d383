// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.restore.BackupQueryData;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the contents of a selection on its own thread and sends the result; one thread per query
 * at a time.
 */
public abstract class FileContentsThread extends Thread {

    private static final Set<BackupQueryData> PROCESSING = ConcurrentHashMap.newKeySet();

    private final BackupQueryData backupQueryData;

    protected FileContentsThread(BackupQueryData backupQueryData) {
        super("FileContents-" + backupQueryData.getFileId());
        this.backupQueryData = backupQueryData;
        setDaemon(true);
    }

    public static boolean isProcessing(BackupQueryData backupQueryData) {
        return PROCESSING.contains(backupQueryData);
    }

    public abstract FileContents countFileContents() throws IOException;

    protected abstract void sendResults(FileContents contents);

    @Override
    public void run() {
        if (!PROCESSING.add(backupQueryData)) {
            return;
        }
        try {
            sendResults(countFileContents());
        } catch (IOException e) {
            final FileContents empty = new FileContents(backupQueryData.getFileId());
            empty.setDone(true);
            sendResults(empty);
        } finally {
            PROCESSING.remove(backupQueryData);
        }
    }
}
