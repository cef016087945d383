/*
 * Periodic system check, whose getDelay reports 30 minutes, that asks this client's authority
 * about capacity for the destinations in use. performCheck skips unless both the model and the
 * peer session are authorized. It then sends one CPCCapacityMessage carrying all in-use
 * destination GUIDs. Every path returns true, including the skips.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.cpc.message.CPCCapacityMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.ArrayList;
import java.util.List;

public class BackupCapacityCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupCapacityCheck.class);

    private static final long DELAY = 1800000L; // 30 minutes

    private final CPService app;

    public BackupCapacityCheck(CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        return performCheck(0);
    }

    /**
     * A positive delay blocks the calling thread through ThreadUtils.delay before any check. Zero,
     * which the no-argument overload passes, runs the check at once.
     */
    public boolean performCheck(long delay) {
        final ServiceModel model = app.getModel();
        final SocialNetworkModel social = model.getSocial();
        if (delay > 0) {
            log.info("Backup capacity check delay=" + delay);
            ThreadUtils.delay(delay);
        }

        if (!model.isAuthorized()) {
            log.debug("SKIP backup capacity check, not authorized.");
            return true;
        }
        if (!app.getPeer().isCPCLoggedIn()) {
            log.debug("SKIP backup capacity check, session not authorized.");
            return true;
        }

        // The GUIDs are copied into a new list before being handed to the message; with no GUIDs,
        // nothing is sent.
        final List<Long> destinationGuids = new ArrayList<Long>(social.getMyDestinationGuidsBeingUsed());
        if (destinationGuids.size() > 0) {
            log.info("Sending capacity check request to my authority. destinationGuids=" + destinationGuids);
            app.getPeer().sendCPCRequest(new CPCCapacityMessage(destinationGuids));
        } else {
            log.debug("SKIP backup capacity check to my authority, no destination guids.");
        }

        return true;
    }
}
