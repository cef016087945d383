// Stand-in for the vendor's utilities, written from its callers: an async event bus whose subscriber failures are only logged.
package com.renrilin.util;

import java.util.concurrent.Executor;

import com.google.common.eventbus.AsyncEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A Guava AsyncEventBus whose subscribers run on the executor; a subscriber that throws is logged
 * with the event and the others still get it.
 */
public class SafeAsyncEventBus extends AsyncEventBus {

    private static final Logger log = LoggerFactory.getLogger(SafeAsyncEventBus.class);

    public SafeAsyncEventBus(final Executor executor) {
        super(executor, (e, context) -> log.warn("Subscriber {}.{} failed on event {}",
                context.getSubscriber().getClass().getSimpleName(), context.getSubscriberMethod().getName(),
                context.getEvent(), e));
    }
}
