/*
 * A service response that also serves as a web-socket event carrying one text message. fromObject
 * copies only the message field from another instance, and toString prints it as
 * USMTMessage[message=...].
 */
package com.ixlatra.service.ui.message;

public class USMTMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = 1086473261286923971L;

    /**
     * Reuses the serialVersionUID as the remote message ID, so changing one changes the other.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    private String message;

    public USMTMessage() {
    }

    public USMTMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public void fromObject(Object o) {
        USMTMessage msg = (USMTMessage) o;
        this.message = msg.message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("USMTMessage").append("[");
        sb.append("message=").append(message);
        sb.append("]");

        return sb.toString();
    }
}
