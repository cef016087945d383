/*
 * Interface for looking up plans and their plan peer networks by PlanUid, and for listing plans,
 * networks and offered destinations. Per plan and destination, it reports storage readiness and
 * peer connect info; log and tearDown round it out.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Collection;

public interface IPlanNetworkManager {
    public Plan getPlan(PlanUid planUid);

    public PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid);

    public Collection<Plan> getPlans();

    public Collection<PlanPeerNetwork> getPlanPeerNetworks();

    public Collection<Destination> getOfferedDestinations();

    public boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid);

    public PeerConnectInfo getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid);

    public void log();

    public void tearDown();
}
