// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.sabre;

/**
 * Why a network channel was closed.
 */
public enum ChannelCloseReason {
    SESSION_CLOSE("session closed"),
    CONNECTION_FAILED("connection failed");

    private final String reason;

    ChannelCloseReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
