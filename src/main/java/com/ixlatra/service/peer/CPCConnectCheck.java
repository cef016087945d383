/*
 * Runs as a system check that manages the CPC peer connection only while the model is
 * unauthenticated; once authenticated, each check returns at once. A connected CPC idle longer
 * than two minutes is disconnected. A missing or disconnected CPC is connected on the first check,
 * and afterwards only once lastAction shows more than two hours elapsed. lastAction is created
 * lazily, and reset() acts on it whenever a connected CPC is seen or connected() is called. Every
 * path returns true.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.ISystemCheck;

public class CPCConnectCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(CPCConnectCheck.class);

    /**
     * 120000 ms, that is two minutes of inactivity.
     */
    private static final long MAX_CONNECTED = 120000;
    /**
     * 7200000 ms, that is two hours.
     */
    private static final long MAX_DISCONNECTED = 1000 * 60 * 60 * 2;

    private final CPService app;
    private Stopwatch lastAction = null;

    public CPCConnectCheck(final CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return 60000;
    }

    @Override
    public boolean performCheck() {
        // nothing to do once authenticated
        boolean auth = app.getModel().isAuthenticated();
        if (auth) {
            return true;
        }

        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null && cpc.isConnected()) {
            final long ia = cpc.getInactivity();
            if (ia > MAX_CONNECTED) {
                if (lastAction != null) {
                    log.info("Disconnect from CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                } else {
                    log.info("Disconnect from CPC");
                }
                // drop the inactive connection
                app.getPeer().disconnectAndRemoveCPC();
            }
            // Runs whether or not the idle connection was just dropped, so the two-hour clock
            // restarts from the last time a connected CPC was seen.
            reset();
        } else {
            // On the first disconnected check lastAction is null, so a stopwatch is created and a
            // connect is tried at once. Nothing here resets lastAction after a connect attempt, so
            // once elapsed passes two hours, every later check tries again until a connected CPC
            // leads to reset().
            if (lastAction == null || lastAction.getElapsed() > MAX_DISCONNECTED) {
                if (lastAction == null) {
                    lastAction = new Stopwatch();
                }
                log.info("Connect to CPC after " + Formatter.getDurationString(lastAction.getElapsed()));
                app.getPeer().connectCPC(true);
            }
        }

        return true;
    }

    public void connected() {
        reset();
    }

    private void reset() {
        if (lastAction != null) {
            lastAction.reset();
        }
    }
}
