/*
 * Reconnects the authority peer by disconnecting it and connecting it again with a grace period,
 * either on the schedule supplied by ReconnectCustomScheduler or on demand. reconnect uses a
 * 120-second grace period. reconnectWaitForReauth uses the caller's duration both as the grace
 * period and as the limit for waiting on the authorizer's latch. Disconnecting also removes any
 * patch-failed alert from the model. Each step returns false on failure, which skips the steps
 * after it.
 */
package com.renrilin.service.auth;

import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.AuthorizerService;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.peer.PeerService;
import com.renrilin.time.ISleepService;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class AuthorityReconnectServiceImpl extends AbstractScheduledService implements AuthorityReconnectService {

    private static final Logger log = LoggerFactory.getLogger(AuthorityReconnectService.class, "RECONNECT_AUTHORITY:: ");

    private final PeerService peer;

    private final ReconnectCustomScheduler reconnectCustomScheduler;

    private final IServiceModel model;

    private final AuthorizerService authorizerService;

    private final ISleepService sleepService;

    // Default grace period for reconnecting the authority.
    private final static int WAIT_FOR_CONNECT_IN_SECONDS = 120;

    @Inject
    public AuthorityReconnectServiceImpl(PeerService peer, ReconnectCustomScheduler reconnectCustomScheduler,
                                         IServiceModel model, AuthorizerService authorizerService, ISleepService sleepService) {
        this.peer = peer;
        this.reconnectCustomScheduler = reconnectCustomScheduler;
        this.model = model;
        this.authorizerService = authorizerService;
        this.sleepService = sleepService;
    }

    @Override
    protected void runOneIteration() {
        // Each scheduled run uses the default grace period and does not wait for reauthorization.
        reconnect();
    }

    @NotNull
    @Override
    protected Scheduler scheduler() {
        return reconnectCustomScheduler;
    }

    @Override
    public void reconnectWaitForReauth(long durationInSeconds) {
        // The wait happens only when both disconnect and connect succeeded.
        if (reconnect(durationInSeconds)) {
            waitForReauth(durationInSeconds);
        }
    }

    @Override
    public void reconnect() {
        reconnect(WAIT_FOR_CONNECT_IN_SECONDS);
    }

    boolean reconnect(long grace) {
        // && short-circuits, so no connect is attempted when there was no authority peer to
        // disconnect.
        return disconnect() && connect(grace);
    }


    private boolean disconnect() {
        RemotePeer authority = peer.getAuthorityPeer();
        if (authority == null) {
            log.warn("Unable to reconnect authority, missing authority peer.");
            return false;
        }

        // Remove any alert for patch failed.
        boolean removed = model.getAlerts().remove(PatchFailedAlert.GUID);
        // The model is saved and observers notified only when an alert was actually removed.
        if (removed) {
            model.save();
            model.getAlerts().notifyObservers();
        }

        ComputerGuid guid = ComputerGuid.of(authority.getGuid());
        peer.disconnect(guid);

        sleepService.sleep(500);
        return true;
    }

    private boolean connect(long grace) {
        // Grace is converted from seconds to milliseconds, so the default 120 becomes 120000.
        RemotePeer connectedAuthority = peer.connectAuthority(true, grace * 1000);

        // A null result and a peer that does not report itself connected both count as failure.
        if (connectedAuthority != null && connectedAuthority.isConnected()) {
            return true;
        } else {
            log.warn("Authority disconnected but unable to reconnect.");
        }
        return false;
    }

    private void waitForReauth(long durationInSeconds) {
        // A zero or negative duration skips the wait entirely.
        if (durationInSeconds <= 0){
            return;
        }

        CountDownLatch latch = authorizerService.getLatch(false);

        try {
            // Blocks for at most durationInSeconds; await returns false on timeout instead of
            // throwing.
            boolean reauthed = latch.await(durationInSeconds, TimeUnit.SECONDS);

            // A timeout is only logged, e.g. it is expected after an upgrade was triggered.
            if (!reauthed) {
                log.warn("Authority disconnected and reconnected but timed out waiting for reauth. Expected if an upgrade was triggered.");
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged.
            log.warn("Authority disconnected and reconnected but interrupted while waiting for reauth.");
        }
    }

}
