/*
 * Per-session queues of FileActivityEvent, split into a current queue and a future queue, with
 * events enqueued into either, read by peeking or through an iterator, found by path and removed.
 * getIterator opens a BackupSessionFileActivityIterator, and that iterator is the argument
 * peekNextFileEvent takes.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityVirtualTable;

import java.io.File;
import java.io.IOException;

public interface IFileActivityQueue {

    boolean enqueueFileEvent(FileActivityEvent event, BackupSessionId backupSessionId);

    boolean enqueueFileEventForFuture(FileActivityEvent event, BackupSessionId backupSessionId);

    /**
     * Removal from the current queue needs the event's queue position, whereas
     * removeEventFromFuture identifies the event without one.
     */
    boolean removeEvent(BackupSessionId backupSessionId, FileActivityEvent event, long queuePosition);

    boolean removeEventFromFuture(BackupSessionId backupSessionId, FileActivityEvent event);

    /**
     * This is the only method here that declares IOException; the others signal results through a
     * boolean or LocalStorageResult.
     */
    BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator getIterator(BackupSessionId backupSessionId) throws IOException;

    LocalStorageResult<FileActivityEvent> peekNextFileEvent(BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator queueIterator);

    LocalStorageResult<FileActivityEvent> peekFirstFileEvent(BackupSessionId backupSessionId);

    void flipOrFlushQueues(BackupSessionId backupSessionId);

    boolean clearQueues(BackupSessionId backupSessionId);

    LocalStorageResult<Long> getCurrentQueueSize(BackupSessionId backupSessionId);

    LocalStorageResult<Long> getCombinedQueueSize(BackupSessionId backupSessionId);

    LocalStorageResult<FileActivityEvent> findEventInCurrentQueue(BackupSessionId backupSessionId, String path);

    LocalStorageResult<FileActivityEvent> findEventInFutureQueue(BackupSessionId backupSessionId, String path);

    void dump(File toFile, Archive42File.DumpLevel level);

}
