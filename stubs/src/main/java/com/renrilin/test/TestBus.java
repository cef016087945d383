// Stand-in for the vendor's test support, written from its callers: a bus on which code posts events that tests observe.
package com.renrilin.test;

import com.google.common.eventbus.EventBus;

/** Events go synchronously to whatever a test has registered on the bus; with none, they are dropped. */
public class TestBus {

    private final EventBus bus = new EventBus("test");

    public void post(final TestBusEvent event) {
        bus.post(event);
    }
}
