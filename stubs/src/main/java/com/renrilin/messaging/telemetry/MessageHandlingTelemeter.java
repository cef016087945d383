// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.telemetry;

/**
 * Records how inbound messages are handled. The client records nothing: it uses the no-op telemeter.
 */
public interface MessageHandlingTelemeter {

    static MessageHandlingTelemeter noOpTelemeter() {
        return NoOp.INSTANCE;
    }

    enum NoOp implements MessageHandlingTelemeter {
        INSTANCE
    }
}
