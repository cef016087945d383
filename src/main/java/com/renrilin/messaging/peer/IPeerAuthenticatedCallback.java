package com.renrilin.messaging.peer;

/**
 * Told each time a remote peer has been authenticated and its agents started.
 */
public interface IPeerAuthenticatedCallback {

    void peerAuthenticated(RemotePeer remotePeer);
}
