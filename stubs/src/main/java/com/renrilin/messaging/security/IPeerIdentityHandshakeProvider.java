// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.security;

/**
 * Proves a peer's identity during the handshake. The client's identifier agent needs none; the layer passes
 * null.
 */
public interface IPeerIdentityHandshakeProvider {
}
