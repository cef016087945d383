/*
 * Runs without authentication and passes the stored message-type key to subscribers of the
 * injected Guava EventBus; it returns no value.
 */
package com.ixlatra.service.ui;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.Objects;

/**
 * Posts a {@link UIConnectedEvent}.
 */
@NoAuthRequired
public class SendUIConnectedEventCmd extends ApiClientCmd<Void> {
    @Inject
    public EventBus eventBus;

    private Class<?> messageTypeKey;

    public SendUIConnectedEventCmd(Class<?> messageTypeKey) {
        this.messageTypeKey = messageTypeKey;
    }

    @Override
    public Void exec() {
        // Fails at once with a NullPointerException if the command runs before injection has set
        // the event bus.
        Objects.requireNonNull(eventBus);
        eventBus.post(new UIConnectedEvent(messageTypeKey));
        return null;
    }
}
