/*
 * Runs as a periodic system check that resets the authority address when the CPC peer is missing
 * or has been disconnected for more than twelve hours. getDelay returns one hour. performCheck
 * inspects the peer, calls resetAuthorityAddress once the limit has passed, and always returns
 * true.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.watcher.ISystemCheck;

/**
 * This is a safety feature that will reset the CPC location if we have somehow lost connection to the CPC peer.
 */
public class CPCSafetyConnectCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(CPCSafetyConnectCheck.class);

    private static final long MAX_DISCONNECTED_FAIL_SAFE = 12 * 60 * 60 * 1000L; // 12 hours

    private final CPService app;
    /**
     * Start of the window for the missing-peer case. It is set at construction, so the first reset
     * without a peer comes only twelve hours after this object is created. Each reset restarts the
     * window.
     */
    private long ts = System.currentTimeMillis();

    public CPCSafetyConnectCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        long delay = 1 * 60 * 60 * 1000L; // 1 hour
        return delay;
    }

    @Override
    public boolean performCheck() {

        boolean reset = false;

        // Check CPC connectivity
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc == null) {
            // No CPC peer; reset the authority location at most once per fail-safe period.
            final long now = System.currentTimeMillis();
            final boolean expired = now - ts > MAX_DISCONNECTED_FAIL_SAFE;
            if (expired) {
                ts = now;
                log.warn("CPC Peer is NULL! Try resetting authority location! cpc=" + cpc);
                reset = true;
            }
        } else if (!cpc.isConnected()) {
            // Reset the authority location after being disconnected for longer than the fail-safe period.
            final long disconnectedTime = cpc.getDisconnectedTime();
            // A disconnected time of zero or less is skipped. For example, 13 hours since the
            // disconnect (46,800,000 ms) exceeds 43,200,000 ms, so a reset is requested. This
            // branch never updates ts.
            if (disconnectedTime > 0) {
                final long disconnectedDuration = System.currentTimeMillis() - disconnectedTime;
                final boolean expired = disconnectedDuration > MAX_DISCONNECTED_FAIL_SAFE;
                if (expired) {
                    log.warn("Connection to CPC has expired! Try resetting authority location! cpc=" + cpc);
                    reset = true;
                }
            }
        }
        if (reset) {
            app.getPeer().resetAuthorityAddress();
        }
        return true;
    }

}
