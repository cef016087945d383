package com.renrilin.messaging;

import com.renrilin.messaging.peer.IPeerAgent;

/**
 * An agent that is capable of operating as a super-peer (relaying messages on behalf of other nodes).
 */
public interface IUniversalAgent extends IPeerAgent {

}
