/*
 * Reconnects the peer service to every backup target when a local network interface gains or loses
 * a non-site-local address, at most once per throttle window. startUp registers this instance with
 * the NetworkInterfaceWatcher singleton, and shutDown unregisters it. Between those calls, the
 * changedAddresses callback filters each change, then doReconnect checks and stamps
 * lastReconnectInMillis under the instance lock. The throttle comes from a property read on every
 * reconnect attempt and clamped to 15–60 minutes. The target GUIDs are rebuilt from PeerNetwork's
 * connect infos each time.
 */
package com.ixlatra.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.peer.PeerService;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@AuthScope
public class BackupTargetReconnectOnNetworkInterfaceChangesService extends AbstractIdleService
        implements IAuthorizedService, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = LoggerFactory.getLogger(BackupTargetReconnectOnNetworkInterfaceChangesService.class);

    /**
     * These bounds are used only by getReconnectThrottle to clamp the configured property.
     */
    @VisibleForTesting
    protected static final int BACKUP_TARGET_RECONNECT_THROTTLE_MINIMUM_ALLOWED_VALUE_IN_MINUTES = 15;
    @VisibleForTesting
    protected static final int BACKUP_TARGET_RECONNECT_THROTTLE_MAXIMUM_ALLOWED_VALUE_IN_MINUTES = 60;

    private PeerNetwork peerNetwork;
    private PeerService peerService;

    @PropertyContainer
    @VisibleForTesting
    public static class Properties {
        /**
         * The default of 15 equals the minimum. Because the value is read on each reconnect
         * attempt, a change applies to the next relevant address change.
         */
        @Property(name = "cpc.service.peer.backupTargetReconnectOnNetworkInterfaceChangesThrottleInMinutes",
                defaultValue = "15",
                requiresRestart = false)
        @PropertyDescription("The minimum amount of time to wait, in minutes, between backup target reconnects due to network interface changes.")
        public static final TimeProperty BACKUP_TARGET_RECONNECT_THROTTLE_IN_MINUTES = TimeProperty.create(TimeUnit.MINUTES);
    }

    /**
     * Both setters must have run before the watcher delivers a relevant change, because
     * doReconnect dereferences peerNetwork and peerService.
     */
    @Inject
    public void setPeerNetwork(PeerNetwork peerNetwork) {
        this.peerNetwork = peerNetwork;
    }

    @Inject
    public void setPeerService(PeerService peerService) {
        this.peerService = peerService;
    }

    /**
     * Zero marks that no reconnect has happened yet. With current epoch time, now minus zero
     * exceeds even the 60-minute cap, so the first relevant change reconnects.
     */
    private long lastReconnectInMillis = 0;

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Cleared on every start, so a restarted service is not held back by a timestamp from its
        // previous run.
        lastReconnectInMillis = 0;
        NetworkInterfaceWatcher.getInstance().addHandler(this);

        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        NetworkInterfaceWatcher.getInstance().removeHandler(this);

        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        // Added and removed addresses are judged together, so a change only counts if a relevant
        // address appears or disappears.
        if (!changedAddressesAreRelevant(Stream.concat(added.stream(), removed.stream()))) {
            log.debug("Ignoring request to reconnect to backup targets, as the changed addresses are not relevant.");
            return;
        }
        doReconnect();
    }

    private static boolean changedAddressesAreRelevant(final Stream<InetAddress> changedAddresses) {
        // True if at least one address is not site-local, as judged by InetAddressUtil. An empty
        // change, or one made only of site-local addresses, gives false and is ignored.
        return changedAddresses.anyMatch(Predicate.not(InetAddressUtil::isSiteLocal));
    }

    /**
     * Synchronized so that two concurrent callbacks cannot both pass the throttle check before
     * either stamps the time.
     */
    private synchronized void doReconnect() {
        final long now = Time.getNowInMillis();
        final long reconnectThrottleInMillis = getReconnectThrottle();
        // Example: with a 15-minute throttle (900000 ms), a change 600000 ms after the last
        // reconnect is ignored. A change exactly 900000 ms later is also ignored, because the
        // comparison uses <=.
        if (now - lastReconnectInMillis <= reconnectThrottleInMillis) {
            log.debug("Ignoring request to reconnect to backup targets due to network interface changes; "
                    + "reconnect throttle has not been exceeded from the time of the last reconnect.");
            return;
        }
        // The time is stamped before any reconnect is tried, so failed or empty reconnect rounds
        // still use up the window.
        lastReconnectInMillis = now;

        final Set<ComputerGuid> guids = getBackupTargetGuids();
        log.info("Reconnecting to backup targets due to network interface changes; guids={}", guids);
        // Each GUID gets its own try/catch, so one failing target does not stop the rest from
        // being tried.
        for (ComputerGuid guid : guids) {
            try {
                peerService.reconnect(guid, true);
            } catch (Exception e) {
                log.warnWithDebugStack("Failed to reconnect to backup target with guid={}!", e, guid);
            }
        }
    }

    @VisibleForTesting
    long getReconnectThrottle() {
        final Long propertyValue = Properties.BACKUP_TARGET_RECONNECT_THROTTLE_IN_MINUTES.getMillis();

        final long minValue = TimeUnit.MINUTES.toMillis(BACKUP_TARGET_RECONNECT_THROTTLE_MINIMUM_ALLOWED_VALUE_IN_MINUTES);
        final long maxValue = TimeUnit.MINUTES.toMillis(BACKUP_TARGET_RECONNECT_THROTTLE_MAXIMUM_ALLOWED_VALUE_IN_MINUTES);

        // Example: a property of 5 minutes (300000 ms) returns 900000. A property of 90 minutes
        // (5400000 ms) returns 3600000. A property of 30 minutes returns 1800000 unchanged.
        if (propertyValue < minValue) {
            log.debug("Reconnect property set below minimum allowable value. Ignoring value={} and returning {} instead",
                    propertyValue,
                    minValue);
            return minValue;
        }

        if (propertyValue > maxValue) {
            log.debug("Reconnect property set above maximum allowable value. Ignoring value={} and returning {} instead",
                    propertyValue,
                    maxValue);
            return maxValue;
        }

        return propertyValue;

    }

    /**
     * Keeps only connect infos flagged as targets. Collecting into a set removes GUIDs that appear
     * in more than one entry.
     */
    private Set<ComputerGuid> getBackupTargetGuids() {
        return peerNetwork.getPeerConnectInfos()
                .values()
                .stream()
                .filter(PeerConnectInfo::isTarget)
                .map(PeerConnectInfo::getGuid)
                .collect(Collectors.toSet());
    }
}
