/*
 * Runs a periodic health pass over backup clients and then servers, followed by a gc request, and
 * always reports success because any Throwable is logged. Connected clients are closed when
 * unauthorized for 15 minutes, validating for a day, or backing up without progress for 90
 * minutes. A disconnected client with an overdue backup and remaining files gets a reconnect
 * request. Every client's periodic-check future is awaited before servers are checked. wasAsleep
 * measures from lastCheckTimestamp, which is set at construction and after each pass, and skips
 * entities once that exceeds 30 minutes.
 */
package com.ixlatra.service.backup.entitycheck;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BackupEntityCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupEntityCheck.class);

    /**
     * 900000 ms is 15 minutes; it is both the scheduling delay and the unauthorized-session limit.
     */
    private static final long DELAY = 900000L;
    /**
     * 7200000 ms is 2 hours, the minimum connecting duration of a disconnected peer before a
     * reconnect is requested.
     */
    private static final long LAST_CONNECT_ATTEMPT_DELAY = 7200000L;

    private final BackupController backup;
    private long lastCheckTimestamp;

    public BackupEntityCheck(BackupController backup) {
        this.lastCheckTimestamp = System.currentTimeMillis();
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        try {
            //Check targets->servers->repeat
            checkTargets();
            checkServers();

            SystemProperties.gc("BackupEntityCheck");
        } catch (Throwable e) {
            log.warn("Problem performing backup entity check! " + e, e);
        }
        // Set even after a failure, so the next pass measures from here.
        lastCheckTimestamp = System.currentTimeMillis();
        return true;
    }

    private void checkServers() {
        for (IBackupServer server : backup.getBackupServers()) {
            // Servers still get checked unless this pass has already run past 30 minutes.
            if (wasAsleep()) {
                continue;
            }
            // client/server check
            server.performPeriodicCheck();
        }
    }

    private void checkTargets() {
        // Keyed by id pair, so a repeated id pair replaces the earlier future and only the last
        // one is awaited and logged.
        final Map<String, CompletableFuture<BackupClientV1.PeriodicCheckResponse>> targetCheckFutures = new HashMap<>();

        final List<BackupClientV1> targets = backup.getBackupClientsV1();
        for (BackupClientV1 t : targets) {
            // A skipped target also gets no periodic-check future.
            if (wasAsleep()) {
                continue;
            }

            if (t.isConnected()) {
                if (!t.isAuthorized()) {
                    // Example: connected 960000 ms ago gives diff 960000 >= 900000, so the session
                    // is closed.
                    long diff = System.currentTimeMillis() - t.getConnectTime();
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and NOT authorized; diff=" + diff);
                    }
                    if (diff >= DELAY) {
                        // shouldn't be connected but not authorized for a long time
                        logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupTarget, connected but not authorized for more than 15 minutes.", t);
                        t.closeSession(IBackupEntity.CloseSessionReason.UNAUTHORIZED_FOR_TOO_LONG);
                    }
                } else if (t.isValidating()) {
                    long diff = System.currentTimeMillis() - t.getValidateTime();
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and validating; diff=" + diff);
                    }
                    // 86400000 ms is 24 hours.
                    if (diff >= 86400000L) {
                        // shouldn't be validating for a long time
                        logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupTarget, connected and stuck validating for more than 1 day.", t);
                        t.closeSession(IBackupEntity.CloseSessionReason.VALIDATING_FOR_TOO_LONG);
                    }
                } else if (t.isBackingUp()) {
                    BackupStats stats = t.initArchiveStats();
                    long diff = System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp();
                    if (log.isTraceEnabled()) {
                        log.trace(t.getIdPair() + " connected and backing up; diff=" + diff);
                    }
                    // 5400000 ms is 90 minutes; a session that has completed no source bytes is
                    // never flagged here.
                    if (diff > 5400000L && stats.getSessionSourceBytesCompleted() > 0) {
                        // backing up for long time AND some files
                        //session might have already closed if we just exited the connected state
                        delay(2500);
                        if (t.isConnected()) { // session still open
                            boolean updateInProgress = backup.getBackupSetsManager().isUpdateInProgress();
                            if (updateInProgress) {
                                log.info("Backup set update in-progress so don't trigger a STALLED. " + t);
                            } else {
                                // backing up for a very long time
                                logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupTarget, connected and stuck backing up for more than 90 minutes.", t);
                                // The backup is stopped with STALLED before the session is closed.
                                t.stop(BackupStopCode.STALLED);
                                t.closeSession(IBackupEntity.CloseSessionReason.BACKUP_STALLED);
                            }
                        }
                    }
                }
            } else {
                long remoteId = t.getRemoteId();
                RemotePeer remotePeer = backup.getApp().getPeer().getRemotePeer(remoteId);
                // An unknown remote peer (null) leads to no action.
                if (remotePeer != null && remotePeer.isDisconnected()
                        && remotePeer.getLastConnectingDuration() > LAST_CONNECT_ATTEMPT_DELAY) {
                    BackupClientStats stats = t.initArchiveStats();
                    BackupUsageStats usageStats = stats.getOverallUsageStats();
                    // Both an overdue next-backup time and at least one remaining file are
                    // required.
                    if (usageStats.getNextBackupTimestamp() < System.currentTimeMillis()
                            && usageStats.getNumRemainingFilesToBackup() > 0) {
                        // previous nextBackupTimestamp is in the past meaning we should be trying to connect and backup
                        log.info("Attempting to connect peer that has something todo." +
                                " nextBackupTimestamp=" + new Date(usageStats.getNextBackupTimestamp()) +
                                ", numRemainingFilesToBackup=" + usageStats.getNumRemainingFilesToBackup() + ", " + t);
                        backup.getApp().getPeer().connect(remoteId);
                    }
                }
            }

            // Every non-skipped target gets a periodic check whichever branch ran above, including
            // one whose session was just closed.
            targetCheckFutures.put(t.getIdPair(), t.performPeriodicCheckWithFuture());
        }

        // Wait for the target check to complete before moving on
        CompletableFuture<Void> allTargetCheckFutures = CompletableFuture.allOf(
                targetCheckFutures.values()
                        .toArray(new CompletableFuture[0])
        );

        try {
            // Waits with no timeout; an exceptional completion or interruption is only logged, and
            // an empty map completes at once.
            allTargetCheckFutures.get();
        } catch (Exception e) {
            log.infoWithDebugStack("Failure while waiting for Target Check to complete", e);
        }

        if (log.isDebugEnabled()) {
            targetCheckFutures.forEach((idPair, future) -> {
                try {
                    // getNow substitutes a WAIT_TIMEOUT response for any future not yet done; a
                    // future that failed throws here and is logged by the catch.
                    final BackupClientV1.PeriodicCheckResponse response = future
                            .getNow(new BackupClientV1.PeriodicCheckResponse(BackupNotReadyCode.NOT_AVAILABLE,
                                    BackupClientV1.PeriodicCheckResponse.ResponseType.WAIT_TIMEOUT));
                    log.debug("Periodic check response {}: {} backupNotReadyCode={}",
                            idPair,
                            response.getResponseType(),
                            response.getCode());
                } catch (Exception e) {
                    log.debug("Periodic check response {}: {}", idPair, e);
                }
            });
        }
    }

    private boolean wasAsleep() {
        long now = System.currentTimeMillis();
        // 1800000 ms is 30 minutes.
        return now - lastCheckTimestamp > 1800000L;
    }

    /**
     * Logs the message with a DebugException carrying the entity and its NIO channel, which is
     * null without a session or with another channel type. It then triggers a thread dump and
     * pauses one second.
     */
    private void logWarningWithThreadDump(final String msg, final IBackupEntity entity) {
        NioNetworkChannel ch = null;
        ISession s = entity.getSession();
        if (s != null) {
            INetworkChannel networkChannel = s.getNetworkChannel();
            if (networkChannel != null && networkChannel instanceof NioNetworkChannel) {
                ch = (NioNetworkChannel) networkChannel;
            }
        }

        final Object[] objects = new Object[] {
                "" + entity, "MessageConnection=" + ch, "Thread dump executing! Please check the threads log file." };
        log.warn(msg, new DebugException(msg, objects));
        log.warn("+++++ objects=" + Arrays.asList(objects));
        LoggerFactory.getCustomLogger()
                .getThreadDumpLogger()
                .dumpThreadsToComAndThreadLogs();
        delay(1000);
    }

    private void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, and it is not set again, so
            // the caller carries on.
            e.printStackTrace();
        }
    }
}
