package com.ixlatra.service.backup;

import com.ixlatra.service.peer.PeerController;
import com.renrilin.backup.IBackupClient;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Worker that connects the peer to the backup clients that still need a connection, and disconnects
 * peers whose backup client stays unauthorized for too long.
 */
@VisibleForTesting
class BackupConnectWorker extends AWorker {

    @PropertyContainer
    static class Properties {
        @Property(
            name = "c42.backup.connectWorker.minConnectDuration",
            defaultValue = "30",
            requiresRestart=false
        )
        @PropertyDescription(
            "Minimum time in seconds allowed between attempts to connect peer to backup."
        )
        private static final LongProperty MIN_CONNECT_DURATION = LongProperty.create();

        /**
         * If a backup client is connected, but cannot authorize after this long, its peer connection is reset.
         */
        @Property(
            name = "c42.backup.connectWorker.maxAuthDuration",
            defaultValue = "300",
            requiresRestart=false
        )
        @PropertyDescription(
            "Maximum time in seconds allowed for a backup target to get authorized."
        )
        private static final LongProperty MAX_AUTH_DURATION = LongProperty.create();
    }

    private static final Logger log = LoggerFactory.getLogger(BackupConnectWorker.class, "BCW:: ");

    /**
     * True until the startup delay has passed or was cleared by wakeup(true).
     */
    private boolean startupDelay = true;

    private PeerController peerController;
    private BackupController backupController;

    public BackupConnectWorker(PeerController peerController, BackupController backupController) {
        super("BackupConnWrk");
        this.peerController = peerController;
        this.backupController = backupController;
    }

    @Override
    protected void doWork() throws Exception {
        log.trace("--------------------------");
        // Only the first pass waits; delayForStartup clears the flag in finally, even when
        // interrupted.
        if (startupDelay) {
            delayForStartup();
        }
        backupController.getBackupClients()
            .stream()
            .filter(this::shouldConnect)
            .forEach(this::connect);
    }

    @VisibleForTesting
    boolean shouldConnect(IBackupClient client) {
        // Clients already connected and authorized need nothing; connect() requires that this case
        // never reaches it.
        if (client.isConnected() && client.isAuthorized()) {
            log.trace("Connected {} - already connected and authorized", client.getIdPair());
            return false;
        }

        if (!client.isAuthority()) { // the authority is always connected
            // Non-authority clients are skipped while source backup is disallowed or their config
            // is invalid; the authority bypasses both checks.
            if (client.isUsingForBackup() && !backupController.isSourceBackupAllowed()) {
                log.trace("Skip {} - backup not allowed", client.getIdPair());
                return false;
            }

            if (!client.isConfigValidForBackup()) {
                log.trace("Skip {} - backup config is not valid", client.getIdPair());
                return false;
            }
        }

        // connect() looks up and may disconnect the remote peer, so the peer must already be
        // connected.
        if (!peerController.isConnected(client.getRemoteId()))  {
            log.trace("Skip {} - peer not connected", client.getIdPair());
            return false;
        }

        return true;
    }

    @VisibleForTesting
    void connect(IBackupClient client) {
        // Only clients lacking a connection or authorization get here; shouldConnect filters out
        // the rest.
        Preconditions.checkArgument(!client.isConnected() || !client.isAuthorized());
        final RemotePeer remotePeer = peerController.getRemotePeer(client.getRemoteId());
        // Elapsed ms since the client's connect time; both the connect wait and the authorize
        // timeout compare against it.
        final long backupConnectDuration = Time.getNowInMillis() - client.getConnectTime();

        if (!client.isConnected()) {
            // Property is in seconds and read on each call: the default 30 gives 30000 ms.
            // Strictly greater, so exactly 30000 ms still waits.
            long minConnectDuration = Properties.MIN_CONNECT_DURATION.getValue() * 1000L;
            // connect to our backup destinations or wait for them to connect for a while
            if (backupConnectDuration > minConnectDuration) {
                log.info("Connecting {} - peer to backup client.", client.getIdPair());
                backupController.connectClient(client);
            } else {
                log.trace("Wait {} - target NOT connected but waiting {} - remotePeer={}", client.getIdPair(),
                        Formatter.getDurationString(minConnectDuration), remotePeer);
            }
        } else if (!client.isAuthorized()) {
            Preconditions.checkArgument(client.isConnected());
            // Default 300 seconds gives 300000 ms; past that the whole remote peer is
            // disconnected, not just the backup client.
            long maxAuthDuration = Properties.MAX_AUTH_DURATION.getValue() * 1000L;

            // connected too long without authorizing; disconnect the peer so it tries again on reconnect
            if (backupConnectDuration > maxAuthDuration) {
                log.warn("DISCONNECT {} - connected but failed to authorize after {}, disconnecting peer so we can try again on reconnect. - {}, {}",
                                client.getIdPair(), Formatter.getDurationString(backupConnectDuration), client, remotePeer);
                remotePeer.disconnect();
            } else {
                log.trace("Wait {} - target connected but waiting {} to authorize - remotePeer={}", client.getIdPair(),
                            Formatter.getDurationString(maxAuthDuration), remotePeer);
            }
        }
    }

    /**
     * Don't wakeup until the startup delay has passed.
     */
    @Override
    public void wakeup() {
        // A plain wakeup is dropped while the startup delay is pending.
        wakeup(false);
    }

    public void wakeup(boolean clearStartupDelay) {
        // while the startup delay is pending, only a wakeup that clears it gets through
        synchronized (this) {
            if (startupDelay) {
                if (clearStartupDelay) {
                    startupDelay = false;
                } else {
                    // IGNORE!
                    return;
                }
            }
            // Called while holding the lock, so the flag test, the flag clear and the wakeup
            // happen as one step.
            super.wakeup();
        }
    }

    /**
     * Used on startup to wait before the first connect pass.
     */
    private void delayForStartup() {
        try {
            synchronized (this) {
                // Waits up to 10000 ms; wait releases the lock, so wakeup(true) can clear the flag
                // meanwhile.
                wait(10000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            startupDelay = false;
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        super.delay();
        // once we get awake from an actual wakeup(), wait a little longer for more to be woken up
        synchronized (this) {
            // This extra 5000 ms follows every return from super.delay(), so each cycle lasts at
            // least that much longer.
            wait(5000);
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        // Returns true after logging through BackupController's logger, not this class's.
        BackupController.log.warn("Problem connection backup!", e);
        return true;
    }
}
