package com.renrilin.messaging.peer;

import com.renrilin.messaging.ISession;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * Takes part in a peer layer's sessions: at start-up it registers the receivers of the message types it handles;
 * at tear-down it lets go of the session.
 */
public interface IPeerAgent {

    void sessionStartUp(ISession session) throws AgentStartUpException;

    void sessionTearDown(ISession session) throws AgentTearDownException;
}
