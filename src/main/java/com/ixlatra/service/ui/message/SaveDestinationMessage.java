/*
 * Request to save one destination computer and its configuration, keyed by a guid.
 * SaveDestinationMessageHandler processes it, and SaveDestinationResponseMessage is the reply.
 * Only the destination has a setter, so guid and config stay fixed once the constructor or
 * fromObject sets them.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SaveDestinationMessageHandler;

/**
 * Saves a single destination.
 */
@ResponseType(SaveDestinationResponseMessage.class)
@RequestMessageHandler(SaveDestinationMessageHandler.class)
public class SaveDestinationMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 2390050964582808030L;
    private long guid;
    private Computer destination;
    private ComputerConfig config;

    //Serialized
    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(long lGuid, Computer destination, ComputerConfig config) {
        this.guid = lGuid;
        this.destination = destination;
        this.config = config;
    }

    public long getGuid() {
        return guid;
    }

    public Computer getDestination() {
        return destination;
    }

    public void setDestination(Computer destination) {
        this.destination = destination;
    }

    public ComputerConfig getConfig() {
        return config;
    }

    @Override
    public void fromObject(Object o) {
        SaveDestinationMessage msg = (SaveDestinationMessage) o;
        // Fields are copied by reference, so this message and the source share the same Computer
        // and ComputerConfig objects. State in JsonRequestMessage is not copied.
        this.guid = msg.guid;
        this.destination = msg.destination;
        this.config = msg.config;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the destination and config in brackets after the parent text, as in "...[ dest,
        // config=cfg ]". The guid is left out.
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("[ ");
        sb.append(this.destination);
        sb.append(", config=").append(this.config);
        sb.append(" ]");
        return sb.toString();
    }

}
