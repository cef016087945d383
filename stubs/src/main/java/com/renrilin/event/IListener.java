// Stand-in for the vendor's event library, written from its callers: something that handles events.
package com.renrilin.event;

public interface IListener {

    void handleEvent(IEvent event);
}
