// Stand-in for the vendor's event library, written from its callers: an event with the object it comes from.
package com.renrilin.event;

public class Event implements IEvent {
    private static final long serialVersionUID = 1L;

    private final transient Object source;

    public Event(final Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return getName() + "[source=" + source + "]";
    }
}
