package com.renrilin.messaging;

import com.renrilin.messaging.peer.IPeerAgent;

/**
 * An agent that can receive and send messages between all endpoint types (servers, client processes, and agent
 * processes).
 */
public interface IAuthorizedAgent extends IPeerAgent {

}
