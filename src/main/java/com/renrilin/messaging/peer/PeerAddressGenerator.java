package com.renrilin.messaging.peer;

import com.renrilin.peer.PeerLocation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection plan of a peer: its primary, then its secondary address, each resolved once when the plan is
 * built, with the proxy the layer names for it (direct when none). Connect attempts start at the step that last worked.
 */
public class PeerAddressGenerator {

    private final List<TargetAndProxyLocation> locationPairs = new ArrayList<>();
    private final String buildReason;
    private final LocalDateTime buildTime = LocalDateTime.now();
    private volatile int currentIndex;

    PeerAddressGenerator(String buildReason, PeerLayer layer, PeerLocation primary, PeerLocation secondary) {
        this.buildReason = buildReason;
        add(layer, primary);
        add(layer, secondary);
    }

    private void add(PeerLayer layer, PeerLocation location) {
        if (location == null || location.getAddress() == null) {
            return;
        }
        String resolved = location.getAddress();
        try {
            resolved = InetAddress.getByName(location.getAddress()).getHostAddress();
        } catch (UnknownHostException e) {
            // keep the name; the connect attempt reports the failure
        }
        locationPairs.add(new TargetAndProxyLocation(new PeerLocation(location.getPeerId(), resolved, location.getPort()),
                location.getFullAddress(), layer.getProxy(location)));
    }

    /**
     * The steps in the order to try them, starting at the current one.
     */
    List<TargetAndProxyLocation> attemptOrder() {
        List<TargetAndProxyLocation> order = new ArrayList<>();
        for (int i = 0; i < locationPairs.size(); i++) {
            order.add(locationPairs.get((currentIndex + i) % locationPairs.size()));
        }
        return order;
    }

    void setCurrent(TargetAndProxyLocation pair) {
        currentIndex = Math.max(locationPairs.indexOf(pair), 0);
    }

    Snapshot getSnapshot() {
        return new Snapshot(List.copyOf(locationPairs), buildReason, buildTime, currentIndex);
    }

    public static class Snapshot {

        private final List<TargetAndProxyLocation> locationPairs;
        private final String buildReason;
        private final LocalDateTime buildTime;
        private final int currentIndex;

        Snapshot(List<TargetAndProxyLocation> locationPairs, String buildReason, LocalDateTime buildTime, int currentIndex) {
            this.locationPairs = locationPairs;
            this.buildReason = buildReason;
            this.buildTime = buildTime;
            this.currentIndex = currentIndex;
        }

        public List<TargetAndProxyLocation> getLocationPairs() {
            return locationPairs;
        }

        public String getBuildReason() {
            return buildReason;
        }

        public LocalDateTime getBuildTime() {
            return buildTime;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }
    }
}
