/*
 * Supplies client peer layers with a ClientIdentifierAgent bound to the given PeerLayer.
 */
package com.renrilin.messaging.peer;

import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;

public class ClientIdentifierAgentFactory implements IdentifierAgentFactory {

	public IPeerAgent create(PeerLayer peerLayer, IPeerIdentityHandshakeProvider handshakeProvider) {
		return new ClientIdentifierAgent(peerLayer);
	}
}
