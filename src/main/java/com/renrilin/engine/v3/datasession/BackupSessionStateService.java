/*
 * Holds the in-memory registry of backup sessions: a map from session id to session plus an index
 * from plan to the ids of that plan's sessions, both guarded by the instance lock. Sessions enter
 * through putIfAbsent, which fills both maps together. They leave through removeBackupSession or
 * shutDown, which change the maps under the lock and then call tearDown outside it. Lookups return
 * fresh collections, so callers can iterate without holding the lock. startUp waits for the plan
 * network service to be running before registering this service as a dependent of local storage.
 */
package com.renrilin.engine.v3.datasession;

import com.ixlatra.service.ServiceTimeoutConfig;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * Keeps track of the backup sessions, indexed by id and by plan.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class BackupSessionStateService extends AbstractIdleService implements IAuthorizedService {

    private static final Logger log = LoggerFactory.getLogger(BackupSessionStateService.class, "V3E::");

    private final IPlanNetworkService planNetworkService;
    private final ILocalStorageService localStorageService;
    @GuardedBy("this")
    private final Map<BackupSessionId, BackupSession> backupSessions;
    /**
     * Secondary index keyed by plan. A plan's set is created on its first session and stays in the
     * map after its last id is removed; only shutDown clears it.
     */
    @GuardedBy("this")
    private final Map<PlanUid, Set<BackupSessionId>> plansToBackupSessions;

    @Inject
    BackupSessionStateService(IPlanNetworkService planNetworkService, ILocalStorageService localStorageService) {
        log.debug("Constructed");
        this.planNetworkService = planNetworkService;
        this.localStorageService = localStorageService;
        this.backupSessions = new HashMap<>();
        this.plansToBackupSessions = new HashMap<>();
    }

    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        // Blocks for at most the configured authorized-services wait. If the plan network service
        // is not running in time, the TimeoutException propagates, so startup fails before this
        // service is registered with local storage.
        planNetworkService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);

        // This runs only after the wait above has succeeded.
        localStorageService.addDependentService(this);
        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);

    }

    @Override
    public void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        List<BackupSession> copy;
        // The maps are snapshotted and cleared under the lock, but tearDown runs on the copy after
        // the lock is released, so teardown work never holds the registry lock.
        synchronized (this) {
            copy = Lists.newArrayList(backupSessions.values());
            backupSessions.clear();
            plansToBackupSessions.clear();
        }
        for (BackupSession backupSession : copy) {
            backupSession.tearDown();
        }

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    public synchronized Set<BackupSessionId> getAllBackupSessionIds() {
        return new HashSet<>(backupSessions.keySet());
    }

    /**
     * Returns true if the id was found in either map. For example, an id still in the plan index
     * but absent from the session map returns true without any teardown. As in shutDown, tearDown
     * runs outside the lock.
     */
    public boolean removeBackupSession(BackupSessionId backupSessionId) {
        BackupSession backupSession;
        boolean removed = false;
        synchronized (this) {
            backupSession = backupSessions.remove(backupSessionId);

            Set<BackupSessionId> ids = plansToBackupSessions.get(backupSessionId.getPlanUid());
            if (ids != null) {
                removed = ids.remove(backupSessionId);
            }
        }
        if (backupSession != null) {
            removed = true;
            backupSession.tearDown();
        }
        return removed;
    }

    public synchronized Optional<BackupSession> getBackupSession(BackupSessionId backupSessionId) {
        return Optional.ofNullable(backupSessions.get(backupSessionId));
    }

    /**
     * Linear scan over every session, matching on the destination part of its id.
     */
    public synchronized Set<BackupSession> getBackupSessionsForDestination(DestinationGuid dest) {
        Set<BackupSession> sessions = new HashSet<>();
        for (BackupSession session : backupSessions.values()) {
            if (session.getId().getDestinationGuid().equals(dest)) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    public synchronized Set<BackupSessionId> getBackupSessionIds(PlanUid planUid) {
        // Delegates to the set overload; the lock is reentrant, so re-entering the synchronized
        // method is fine.
        return getBackupSessionIds(Sets.newHashSet(planUid));
    }

    public synchronized Set<BackupSessionId> getBackupSessionIds(Set<PlanUid> planUids) {
        Set<BackupSessionId> backupSessionIds = new HashSet<>();
        for (PlanUid planUid : planUids) {
            Set<BackupSessionId> backupSessionIdsForPlans = this.plansToBackupSessions.get(planUid);
            if (backupSessionIdsForPlans != null) {
                backupSessionIds.addAll(backupSessionIdsForPlans);
            }
        }
        return backupSessionIds;
    }

    /**
     * If the id is already registered, returns the stored session and leaves the passed one
     * unstored, so the caller must use the returned instance. Otherwise it adds the id to the plan
     * index and then stores the session, both under the same lock.
     */
    synchronized BackupSession putIfAbsent(BackupSession backupSession) {
        BackupSessionId backupSessionId = backupSession.getId();
        if (backupSessions.containsKey(backupSessionId)) {
            log.debug("BackupSession already exists, returning existing. {}", backupSessionId);
            return backupSessions.get(backupSessionId);
        }
        PlanUid planUid = backupSessionId.getPlanUid();
        Set<BackupSessionId> backupSessionsForPlan = plansToBackupSessions.get(planUid);
        if (backupSessionsForPlan == null) {
            backupSessionsForPlan = new HashSet<>();
            plansToBackupSessions.put(planUid, backupSessionsForPlan);
        }
        log.info("Adding new BackupSession. {}", backupSessionId);
        backupSessionsForPlan.add(backupSessionId);
        backupSessions.put(backupSessionId, backupSession);
        return backupSession;
    }

    /**
     * Returns -1 when no session exists for the id; otherwise returns the session's own scheduled
     * execution timestamp.
     */
    public synchronized long getScheduledBackupTimestamp(BackupSessionId backupSessionId) {
        Optional<BackupSession> backupSessionRef = getBackupSession(backupSessionId);
        if (!backupSessionRef.isPresent()) {
            log.warn("No BackupSession found for {}", backupSessionId);
            return -1;
        }

        BackupSession backupSession = backupSessionRef.get();
        return backupSession.getScheduledExecutionTimestamp();
    }

    int getBackupSessionIdCount() {
        return backupSessions.keySet().size();
    }

    /** Flag backup sessions to check for excluded files on the next backup */
    public synchronized void setShouldCheckForExcludedFiles(Set<PlanUid> planUids) {
        // Plans with no sessions contribute nothing. Each session's flag is persisted through
        // local storage while this service's lock is held. A failed write is only logged, and the
        // loop continues with the remaining sessions.
        Set<BackupSessionId> backupSessionIds = getBackupSessionIds(planUids);
        for (BackupSessionId backupSessionId : backupSessionIds) {
            log.debug("{} marking should check for excluded files on next backup", backupSessionId);
            boolean putResult = localStorageService.backupSessionDataPutShouldCheckForExcludedFiles(backupSessionId, true);
            if (!putResult) {
                log.warn("{} failed to mark should check for excluded files on next backup", backupSessionId);
            }
        }
    }
}
