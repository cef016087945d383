// Stand-in for the vendor's event library, written from its callers: an object that listeners handle.
package com.renrilin.event;

import java.io.Serializable;

public interface IEvent extends Serializable {

    /** The name of the event, by default the simple name of its class. */
    default String getName() {
        return getClass().getSimpleName();
    }

    /** Where the event comes from, by default the event itself. */
    default Object getSource() {
        return this;
    }
}
