/*
 * Keeps restore jobs keyed by restore id in insertion order, plus an optional requested job id.
 * Map reads and changes are synchronized on the queue. add and remove notify observers after
 * leaving the lock. remove marks an unfinished job as canceled. list returns a copy, so callers
 * can iterate it while the queue changes.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RestoreJobQueue extends Model {

    private static final Logger log = LoggerFactory.getLogger(RestoreJobQueue.class, "RestoreQueue:: ");

    private static final long serialVersionUID = -5585551359928346827L;

    /**
     * Insertion order makes list return jobs oldest first; putting an id that is already present
     * replaces the job but keeps its original position.
     */
    private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<Long, RestoreJob>();
    /** Id of the requested restore job, 0 when none **/
    private transient long requestedRestoreId = 0;

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized void clear() {
        this.items.clear();
        this.requestedRestoreId = 0;
    }

    /**
     * Any id of zero or below counts as no request and yields null.
     */
    public synchronized RestoreJob getRequested() {
        if (this.requestedRestoreId > 0) {
            final RestoreJob ri = this.items.get(this.requestedRestoreId);
            return ri;
        }
        return null;
    }

    public synchronized long getRequestedRestoreId() {
        return this.requestedRestoreId;
    }

    /**
     * Ids not in the queue are ignored and the previous request stays; with jobs 5 and 9 queued,
     * setRequestedRestoreId(12) changes nothing.
     */
    public synchronized void setRequestedRestoreId(long id) {
        if (this.items.containsKey(id)) {
            this.requestedRestoreId = id;
        }
    }

    public synchronized List<RestoreJob> list() {
        final List<RestoreJob> list = new ArrayList<RestoreJob>(this.items.values());
        return list;
    }

    public void add(RestoreJob ri) {
        add(ri, true);
    }

    /**
     * The map is changed under the lock, while observers are notified after the lock is released.
     */
    public void add(RestoreJob ri, boolean notify) {
        synchronized (this) {
            this.items.put(ri.getRestoreId(), ri);
        }

        if (notify) {
            notifyObservers();
        }

        log.info("Added restore Job. id={}", ri);
    }

    /**
     * An unknown id returns null with no log and no notification; removing the requested job also
     * clears the request back to 0.
     */
    public RestoreJob remove(long id, RemoveRestoreJobReason reason) {
        RestoreJob ri = null;
        synchronized (this) {
            ri = this.items.remove(id);
            if (id == this.requestedRestoreId) {
                this.requestedRestoreId = 0;
            }
        }

        if (ri != null) {
            if (!ri.isCompleted()) {
                ri.setCanceled(true);
            }
            // The new Exception is never thrown; it only supplies the caller's stack for the debug
            // log.
            log.infoWithDebugStack("Removed restore job. id={} reason={}", new Exception(), ri, reason);
            notifyObservers();
        }

        return ri;
    }

    public synchronized RestoreJob get(long id) {
        return items.get(id);
    }

    /**
     * Only jobs still in the queue can match, so jobs that remove marked canceled are no longer
     * found here.
     */
    public synchronized List<RestoreJob> getCanceledJobsByTarget(long targetId) {
        List<RestoreJob> matches = new ArrayList<RestoreJob>();
        for (RestoreJob ri : list()) {
            if (ri.isCanceled() && ri.getTargetId() == targetId) {
                matches.add(ri);
            }
        }
        return matches;
    }

    /**
     * Catches Throwable so a failure while logging is written as a warning instead of reaching the
     * caller.
     */
    public void log() {
        try {
            if (!isEmpty()) {
                for (RestoreJob ri : list()) {
                    log.info("id={}", ri);
                }
            } else {
                log.info("id=EMPTY");
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
