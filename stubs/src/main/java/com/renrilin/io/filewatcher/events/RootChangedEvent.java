// Stand-in for the vendor's file-watcher library, written from its callers: a watched root went away or came back.
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.IEvent;

public class RootChangedEvent implements IEvent {

    private static final long serialVersionUID = 1L;

    private final String root;

    public RootChangedEvent(String root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return "RootChangedEvent[" + root + "]";
    }
}
