package com.ixlatra.service.peer;

import com.ixlatra.service.model.IModelObserver;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Map;

/**
 * The peers this device may talk to: its social network and plan network together.
 */
public interface PeerNetwork {

    PeerConnectInfo getAuthority();

    PeerConnectInfo getPeerConnectInfo(ComputerGuid guid);

    Map<Long, PeerConnectInfo> getPeerConnectInfos();

    boolean isInSocialNetwork(ComputerGuid guid);

    boolean isInPlanNetwork(ComputerGuid guid);

    DestinationGuid getDestinationForNodeGuid(ComputerGuid computerGuid);

    Long getSplitAuthorityGuidForNodeGuid(ComputerGuid computerGuid);

    void addObserver(IModelObserver observer);
}
