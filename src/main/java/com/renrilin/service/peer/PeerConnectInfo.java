/*
 * Read-only description of one peer: its computer, node, cluster and destination GUIDs, an
 * address, a secure primary and a plain secondary location, and role flags. StorageAuthorizer
 * attaches one to each PeerReadyEvent, and PeerService tests isAuthority on it before recording
 * fallback addresses.
 */
package com.renrilin.service.peer;

import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;

public interface PeerConnectInfo {
    ComputerGuid getGuid();

    NodeGuid getNodeGuid();

    ClusterGuid getClusterGuid();

    DestinationGuid getDestinationGuid();

    String getAddress();

    SecurePeerLocation getPrimaryLocation();

    PeerLocation getSecondaryLocation();

    boolean isSelf();

    boolean isChild();

    boolean isAuthority();

    boolean isSplitAuthorityGuid();

    boolean isServer();

    boolean isSource();

    boolean isTarget();

    boolean isAvailableTarget();

    boolean isStorageServer();

    boolean isRestoreServer();
    
    boolean isProviderAuthority();

    boolean isProviderDestination();    
}
