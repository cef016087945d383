/*
 * Event that carries a class used as a message-type key, which getMessageTypeKey reads back; the
 * base Event gets a null argument.
 */
package com.ixlatra.service.ui;

import com.renrilin.event.Event;

public class UIConnectedEvent extends Event {
    private static final long serialVersionUID = 7376095502822317025L;
    private final Class<?> messageTypeKey;

    public UIConnectedEvent(Class<?> messageTypeKey) {
        super(null);
        this.messageTypeKey = messageTypeKey;
    }

    public Class<?> getMessageTypeKey() {
        return messageTypeKey;
    }
}
