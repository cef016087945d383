package com.renrilin.messaging;

import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.service.ExecutorCompatibleMessageReceiverProxy;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

/**
 * A base class for peer agents that want to receive certain message types. The agent specifies the message types
 * it can accept in the constructor. When a session starts, this class registers the proxy receiver for each
 * message type.
 */
public abstract class MessageReceiverAgent implements IPeerAgent {

    private final ExecutorCompatibleMessageReceiverProxy proxy;

    private final ImmutableSet<Class<?>> messageTypes;

    /**
     * Create the agent with the default message receiver proxy and the given message types to register with it.
     *
     * @param types The message types for which this agent will supply a receiver
     */
    protected MessageReceiverAgent(Class<?>... types) {
        // At least one message type is required, and an empty list throws
        // IllegalArgumentException. Duplicate types collapse in the set.
        Preconditions.checkArgument(types.length > 0);
        // One proxy, bound to this agent, serves as the receiver for every registered type.
        this.proxy = new ExecutorCompatibleMessageReceiverProxy(this);
        this.messageTypes = ImmutableSet.copyOf(types);
    }

    /**
     * Set the legacy executor for use with the default message receiver proxy.
     *
     * @param executor An already-created executor
     */
    @Inject
    public void setLegacyExecutor(LegacyMessageReceiptExecutor executor) {
        // Executors are injected after construction, by which time the proxy already exists to
        // receive them.
        this.proxy.setLegacyExecutor(executor);
    }

    /**
     * Set the proto-based executor for use with the default message receiver proxy.
     *
     * @param executor An already-created executor
     */
    @Inject
    public void setProtoExecutor(MessageReceiptExecutor executor) {
        this.proxy.setProtoExecutor(executor);
    }

    /**
     * Set the message receiver proxy on the session, using the types provided at construction.
     *
     * @param session The session on which this agent was started
     */
    @Override
    public void sessionStartUp(ISession session) throws AgentStartUpException {
        // Registers the same proxy once per type on every session that starts.
        messageTypes.forEach(type -> session.setMessageReceiver(proxy, type));
    }

    /**
     * By default, receivers registered at startup are not removed when the session ends.
     */
    public void sessionTearDown(ISession session) throws AgentTearDownException {
        // NO-OP by default, this can still be overridden.
    }
}
