// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.telemetry;

/**
 * Records how outbound messages are sent. The client records nothing: it uses the no-op telemeter.
 */
public interface MessageSendingTelemeter {

    static MessageSendingTelemeter noOpTelemeter() {
        return NoOp.INSTANCE;
    }

    enum NoOp implements MessageSendingTelemeter {
        INSTANCE
    }
}
