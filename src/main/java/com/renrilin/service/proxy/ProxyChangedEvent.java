package com.renrilin.service.proxy;

import com.renrilin.event.Event;

/**
 * Event to indicate that the PAC file changed or a refresh was forced; the source is the local PAC file path.
 *
 */
public class ProxyChangedEvent extends Event {

    private static final long serialVersionUID = -1L;

    /**
     * The service passes the Path from getLocalPACFilePath, not the file contents.
     */
    public ProxyChangedEvent(Object source) {
        super(source);
    }
}
