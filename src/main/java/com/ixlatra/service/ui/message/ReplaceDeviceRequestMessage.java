/*
 * Asks to replace a device by guid, answered with a ReplaceDeviceResponseMessage; it also carries
 * the IPriorityMessage marker.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(ReplaceDeviceResponseMessage.class)
public class ReplaceDeviceRequestMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage {
    private static final long serialVersionUID = 6882621497107634531L;

    /**
     * A primitive, so the no-arg constructor leaves it 0 until setGuid or fromObject sets it.
     */
    private long guid;

    public ReplaceDeviceRequestMessage() {
    }

    public ReplaceDeviceRequestMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        // Throws ClassCastException for any other type.
        ReplaceDeviceRequestMessage msg = (ReplaceDeviceRequestMessage) o;
        guid = msg.getGuid();
    }

    @Override
    public String toString() {
        // Prints only the guid, e.g. "ReplaceDeviceRequestMessage[guid=42]".
        StringBuilder sb = new StringBuilder();
        sb.append("ReplaceDeviceRequestMessage[");
        sb.append("guid=").append(guid);
        sb.append("]");
        return sb.toString();
    }

}
