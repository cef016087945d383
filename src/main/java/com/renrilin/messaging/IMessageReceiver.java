package com.renrilin.messaging;

/**
 * Receives the inbound messages of the types it was registered for on a session.
 */
public interface IMessageReceiver {

    void receiveMessage(IMessage message);
}
