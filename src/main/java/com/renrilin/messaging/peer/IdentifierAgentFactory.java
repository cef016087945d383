package com.renrilin.messaging.peer;

import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;

/**
 * Makes the agent that runs the identify handshake on a layer's sessions.
 */
public interface IdentifierAgentFactory {

    IPeerAgent create(PeerLayer peerLayer, IPeerIdentityHandshakeProvider handshakeProvider);
}
