/*
 * Keeps one current-plus-future file activity queue per backup session and turns each queue call
 * into a boolean or LocalStorageResult, logging any IOException instead of throwing it. Each
 * session's queue is built on first use from the session's stored queue-table mapping, over tables
 * in the metadata LevelDB. Every public operation except peekNextFileEvent and dump goes through
 * getOrCreateQueue, where a null result means the mapping could not be read. flipOrFlushQueues and
 * clearQueues hold the per-session lock for their whole run. A successful flip is followed by
 * toggling the stored mapping, which is what createBackupSessionFileActivityQueue reads when a
 * session's queue is rebuilt.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.IBackupSessionData;
import com.renrilin.engine.v3.localstorage.IFileActivityQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AcquiredLock;
import com.renrilin.utils.KeyedLocker;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class LevelDbFileActivityQueue implements IFileActivityQueue {

    private final static Logger log = LoggerFactory.getLogger(LevelDbFileActivityQueue.class, "V3E::");

    /**
     * Cache of live queues by session; within this class entries are added only by
     * createAndStoreQueue and removed only by clearQueues.
     */
    private Map<BackupSessionId, BackupSessionFileActivityQueue> backupSessionQueues = Maps.newConcurrentMap();
    private final IBackupSessionData backupSessionData;
    private final LevelDbLocalStorage localStorageDb;
    /**
     * Per-session lock covering queue creation, flip, clear and each session's dump, so work on
     * one session does not block another.
     */
    private final KeyedLocker<BackupSessionId> locker = new KeyedLocker<>();

    public LevelDbFileActivityQueue(IBackupSessionData backupSessionData, LevelDbLocalStorage localStorageDb) {
        this.backupSessionData = backupSessionData;
        this.localStorageDb = localStorageDb;
    }

    /**
     * A null session id throws NullPointerException rather than returning false; false means
     * either no queue could be built or the offer threw IOException.
     */
    @Override
    public boolean enqueueFileEvent(FileActivityEvent event, BackupSessionId backupSessionId) {
        Preconditions.checkNotNull(backupSessionId);
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                log.debug("{} Missing FileActivity queue.", backupSessionId);
                return false;
            }
            log.trace("{} Enqueuing fileActivityEvent={}", backupSessionId, event);
            queue.offer(event);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Same contract as enqueueFileEvent, but the event goes to the future queue, and the trace
     * line is written only after the offer succeeds.
     */
    @Override
    public boolean enqueueFileEventForFuture(FileActivityEvent event, BackupSessionId backupSessionId) {
        Preconditions.checkNotNull(backupSessionId);
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                log.debug("{} Missing FileActivity queue.", backupSessionId);
                return false;
            }
            queue.offerFuture(event);
            log.trace("{} Enqueuing future fileActivityEvent={}", backupSessionId, event);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Removal is keyed only by the event's file path plus observedLastMod; other fields of the
     * event are ignored, and an unknown session gets its queue built here just to run the removal.
     */
    @Override
    public boolean removeEvent(BackupSessionId backupSessionId, FileActivityEvent event, long observedLastMod) {
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                return false;
            }
            queue.removeEntry(event.getFilePath(), observedLastMod);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Unlike removeEvent, the future queue is matched on file path alone, with no modification
     * time.
     */
    @Override
    public boolean removeEventFromFuture(BackupSessionId backupSessionId, FileActivityEvent event) {
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                return false;
            }
            queue.removeEntryFromFuture(event.getFilePath());
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * A missing queue is reported as FILE_ACTIVITY_IO_ERROR here, whereas the size getters report
     * 0 for the same case.
     */
    @Override
    public LocalStorageResult<FileActivityEvent> peekFirstFileEvent(BackupSessionId backupSessionId) {
        try {
            BackupSessionFileActivityQueue backupSessionQueue = getOrCreateQueue(backupSessionId);
            if (backupSessionQueue == null) {
                return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
            }
            log.trace("{} Getting next event.", backupSessionId);
            FileActivityEvent event = backupSessionQueue.peekFirst();
            return LocalStorageResult.of(event);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
        }
    }

    /**
     * return an iterator over the current queue.  
     * To be used in conjunction with {@link #peekNextFileEvent(BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator)}
     * 
     */
    @Override
    public BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator getIterator(BackupSessionId backupSessionId) throws IOException {
        // Unlike the other lookups, a missing queue is thrown as IOException rather than returned
        // as a status.
        BackupSessionFileActivityQueue backupSessionQueue = getOrCreateQueue(backupSessionId);
        if (backupSessionQueue == null) {
            throw new IOException("Unable to access current queue");
        }
        log.trace("{} Getting iterator.", backupSessionId);
        return backupSessionQueue.getIterator();
    }

    /**
     * Static call on the iterator alone: no session lookup or lock, since the iterator carries its
     * own position.
     */
    @Override
    public LocalStorageResult<FileActivityEvent> peekNextFileEvent(BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator iter) {
        try {
            FileActivityEvent event = BackupSessionFileActivityQueue.peekNext(iter);
            return LocalStorageResult.of(event);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
        }
    }

    /**
     * A session whose mapping cannot be read reports 0 entries; only an IOException while counting
     * yields FILE_ACTIVITY_IO_ERROR.
     */
    @Override
    public LocalStorageResult<Long> getCombinedQueueSize(BackupSessionId backupSessionId) {
        try {
            BackupSessionFileActivityQueue backupSessionQueue = getOrCreateQueue(backupSessionId);
            if (backupSessionQueue == null) {
                return LocalStorageResult.of(0L); // QUEUE DNE, 0 entries
            }
            long size = backupSessionQueue.combinedQueueSize();
            return LocalStorageResult.of(size);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
        }
    }

    /**
     * Same rules as getCombinedQueueSize, counting only the current queue.
     */
    @Override
    public LocalStorageResult<Long> getCurrentQueueSize(BackupSessionId backupSessionId) {
        try {
            BackupSessionFileActivityQueue backupSessionQueue = getOrCreateQueue(backupSessionId);
            if (backupSessionQueue == null) {
                return LocalStorageResult.of(0L); // QUEUE DNE, 0 entries
            }
            long size = backupSessionQueue.currentQueueSize();
            return LocalStorageResult.of(size);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
        }
    }

    /**
     * The DebugRuntimeException for a missing queue is not an IOException, so it escapes to the
     * caller; IOExceptions from the flip or the toggle are only logged.
     */
    @Override
    public void flipOrFlushQueues(BackupSessionId backupSessionId) {
        try (AcquiredLock lock = locker.lock(backupSessionId)) {
            BackupSessionFileActivityQueue backupSessionQueue = getOrCreateQueue(backupSessionId);
            if (backupSessionQueue == null) {
                throw new DebugRuntimeException("{} No BackupSessionQueue", backupSessionId);
            }
            // A false result leaves the stored mapping as it is; only a true result toggles it, so
            // the mapping keeps matching the queue's table roles.
            boolean flipped = backupSessionQueue.flipOrFlushQueues();
            if (flipped) {
                backupSessionData.toggleQueueTableMapping(backupSessionId);
            }
        } catch (IOException e) {
            log.warn(e);
            // swallow exception and continue
        }
    }

    /**
     * Drops the cached queue before clearing it, so the next call rebuilds from the stored
     * mapping; a session with no cached queue is left untouched, and the call still returns true.
     */
    @Override
    public boolean clearQueues(BackupSessionId backupSessionId) {
        try (AcquiredLock lock = locker.lock(backupSessionId)) {
            BackupSessionFileActivityQueue queue = backupSessionQueues.remove(backupSessionId);
            if (queue != null) {
                queue.clear();
            }
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    /**
     * Find a FileActivityEvent for the given file path in the current queue.
     * 
     * @param path String path of the file
     * @return  LocalStorageResult containing the event. empty if no event is found for the path or an error occurred.
     */
    @Override
    public LocalStorageResult<FileActivityEvent> findEventInCurrentQueue(BackupSessionId backupSessionId, String path) {
        // Null arguments throw instead of returning empty.
        Preconditions.checkNotNull(backupSessionId);
        Preconditions.checkNotNull(path);
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                log.debug("{} Missing FileActivity queue.", backupSessionId);
                return LocalStorageResult.empty();
            }
            log.trace("{} Finding file path={}", backupSessionId, path);
            return LocalStorageResult.of(queue.getFileActivityEventFromCurrentQueue(path));
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.empty();
        }
    }

    /**
     * Find a FileActivityEvent for the given file path in the future queue.
     * 
     * @param path String path of the file
     * @return  LocalStorageResult containing the event. empty if no event is found for the path or an error occurred.
     */
    @Override
    public LocalStorageResult<FileActivityEvent> findEventInFutureQueue(BackupSessionId backupSessionId, String path) {
        // Null arguments throw instead of returning empty.
        Preconditions.checkNotNull(backupSessionId);
        Preconditions.checkNotNull(path);
        try {
            BackupSessionFileActivityQueue queue = getOrCreateQueue(backupSessionId);
            if (queue == null) {
                log.debug("{} Missing FileActivity queue.", backupSessionId);
                return LocalStorageResult.empty();
            }
            log.trace("{} Finding file path={}", backupSessionId, path);
            return LocalStorageResult.of(queue.getFileActivityEventFromFutureQueue(path));
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.empty();
        }
    }

    /**
     * Lookup and creation happen under the session's lock, so two threads meeting a new session
     * build and store one queue between them; a null return stores nothing, so the next call tries
     * again.
     */
    private BackupSessionFileActivityQueue getOrCreateQueue(BackupSessionId backupSessionId) {
        try (AcquiredLock lock = locker.lock(backupSessionId)) {
            BackupSessionFileActivityQueue queue = backupSessionQueues.get(backupSessionId);
            if (queue == null) {
                log.debug("{} Creating queue", backupSessionId);
                queue = createAndStoreQueue(backupSessionId);
            }

            if (queue == null) {
                log.warn("{} Create BackupSessionQueue FAILED.  Unable to proceed. ", backupSessionId);
            }
            return queue;
        }
    }

    @Override
    public void dump(File dumpDir, Archive42File.DumpLevel dumpLevel) {
        // Walks a live key view of the concurrent map, taking each session's lock in turn; an
        // IOException for one session is logged and the loop goes on with the rest.
        Set<BackupSessionId> knownBackupSessionIds = backupSessionQueues.keySet();
        for (BackupSessionId backupSessionId : knownBackupSessionIds) {
            try (AcquiredLock lock = locker.lock(backupSessionId)) {
                BackupSessionFileActivityQueue queue = backupSessionQueues.get(backupSessionId);
                queue.dump(backupSessionId, dumpDir, dumpLevel);
            } catch (IOException ex) {
                log.warn("Unable to dump file activity table for backupSessionId={}", ex, backupSessionId);
            }
        }
    }

    /**
     * Called only from getOrCreateQueue, with the session lock held; an error reading the mapping
     * returns null and leaves the cache unchanged.
     */
    private BackupSessionFileActivityQueue createAndStoreQueue(BackupSessionId backupSessionId) {
        LocalStorageResult<FileActivityQueueTableMapping> currentState = backupSessionData.getQueueTableMapping(backupSessionId);

        if (currentState.isError())
            return null;

        BackupSessionFileActivityQueue queue = createBackupSessionFileActivityQueue(backupSessionId, currentState.get());
        backupSessionQueues.put(backupSessionId, queue);

        return queue;
    }

    /** Create a new BackupSessionFileActivityQueue with the given state loaded.
     * 
     * @return  the newly-created queue.
     */
    private BackupSessionFileActivityQueue createBackupSessionFileActivityQueue(BackupSessionId backupSessionId, FileActivityQueueTableMapping currentState) {
        // Both tables live in the same metadata DB and are told apart by the mapping's
        // ungovernedCurrentQueue and ungovernedFutureQueue entries plus the session id.
        FileActivityQueueTableMapping.QueueMapping queueMapping = currentState.getQueueMapping();

        BackupSessionFileActivityVirtualTable currentQueue =
                new BackupSessionFileActivityVirtualTable(localStorageDb.getMetadataDB(), queueMapping.ungovernedCurrentQueue, backupSessionId);
        BackupSessionFileActivityVirtualTable futureQueue =
                new BackupSessionFileActivityVirtualTable(localStorageDb.getMetadataDB(), queueMapping.ungovernedFutureQueue, backupSessionId);
        BackupSessionFileActivityQueue queue = new BackupSessionFileActivityQueue(currentQueue, futureQueue);

        return queue;
    }

    /**
     * Package-private access to the live map itself, not a copy.
     */
    Map<BackupSessionId, BackupSessionFileActivityQueue> getBackupSessionQueues() {
        return backupSessionQueues;
    }
}
