package com.renrilin.eventbus;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.RejectedExecutionException;

/**
 * A wrapper for Guava EventBus.
 *
 * <p>
 * In the case that posted events aren't accepted by the event bus, Guava EventBus will throw a
 * {@link RejectedExecutionException}.
 *
 * This class provides methods that catch {@link RejectedExecutionException} and either rethrow an exception that
 * can be more easily handled by the caller, or makes the decision that the lost event is acceptable.
 *
 */
public class AgentEventBus<T> {

    private static final Logger log = LoggerFactory.getLogger(AgentEventBus.class);
    private final EventBus delegate;

    /**
     * Creates an AgentEventBus that is backed by a delegate event bus
     *
     * @param delegate the event bus that is a delegate of this wrapper
     */
    public AgentEventBus(EventBus delegate) {
        this.delegate = delegate;
    }

    /**
     * Post an event. Note: a rejected post will be re-thrown as PostRejectedException.
     *
     * @param event the event to publish to subscribers
     *
     * @throws PostRejectedException if the delegate rejects the event
     */
    public void post(T event) throws PostRejectedException {
        try {
            // Only RejectedExecutionException is translated; any other runtime exception from the
            // delegate propagates unchanged.
            delegate.post(event);
        } catch (RejectedExecutionException e) {
            log.debug("Unable to post event={} to eventBus={}.", e, event, delegate);
            // Rethrown as a checked exception so callers must decide what a lost event means. The
            // original rejection stays as the cause.
            throw new PostRejectedException(e);
        }
    }

    /**
     * Post an event but ignore a rejected post.
     *
     * @param event the event to publish to subscribers
     *
     */
    public void yoloPost(T event) {
        try {
            delegate.post(event);
        } catch (RejectedExecutionException e) {
            // The event is dropped and the caller is never told, so the loss is logged at warn
            // level.
            log.warn("Unable to post event={} to eventBus={}.", e, event, delegate);
        }
    }

    /**
     *  Registers a listener with the event bus.
     */
    public void register(Object object) {
        delegate.register(object);
    }

    /**
     * Unregisters a listener from the event bus.
     */
    public void unregister(Object object) {
        delegate.unregister(object);
    }

    /**
     * The constructor is package-private, so only code in this package creates this exception.
     */
    public static class PostRejectedException extends Exception {

        private static final long serialVersionUID = 1959098955535240045L;

        PostRejectedException(Throwable cause) {
            super(cause);
        }
    }
}
