// Stand-in for the vendor's test support, written from its callers: marks an event posted for tests to observe.
package com.renrilin.test;

public interface TestBusEvent {
}
