// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.security;

/**
 * What the peer at the other end of a session is to this one.
 */
public enum PeerEntity {
    AUTHORITY, STORAGE, MYSELF, ENDPOINT
}
