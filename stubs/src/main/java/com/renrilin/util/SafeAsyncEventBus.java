// Stand-in for the vendor's utilities, written from its callers: an async event bus whose subscriber failures are only logged.
package com.renrilin.util;

import java.util.concurrent.Executor;

import com.google.common.eventbus.AsyncEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A Guava AsyncEventBus whose subscribers run on the executor; a subscriber that throws is logged
 * with the event and the others still get it. Unregistering an object that is not registered (as
 * the callers do when they tear down what was never set up) does nothing.
 */
public class SafeAsyncEventBus extends AsyncEventBus {

    private static final Logger log = LoggerFactory.getLogger(SafeAsyncEventBus.class);

    public SafeAsyncEventBus(final Executor executor) {
        super(executor, (e, context) -> log.warn("Subscriber {}.{} failed on event {}",
                context.getSubscriber().getClass().getSimpleName(), context.getSubscriberMethod().getName(),
                context.getEvent(), e));
    }

    @Override
    public void unregister(final Object object) {
        try {
            super.unregister(object);
        } catch (IllegalArgumentException e) {
            log.debug("Not registered, nothing to unregister: {}", object.getClass().getSimpleName());
        }
    }
}
