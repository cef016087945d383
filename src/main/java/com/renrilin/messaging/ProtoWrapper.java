package com.renrilin.messaging;

import com.renrilin.messaging.peer.RemotePeer;
import com.google.protobuf.Message;

/**
 * Carries a protobuf message through the messaging layer, with the session it arrived on and its request id.
 * Receivers get it as receiveMessage(ProtoWrapper, &lt;proto type&gt;).
 */
public class ProtoWrapper implements IMessage {

    private final Message message;
    private final boolean discardable;
    private ISession session;
    private long requestId;

    public ProtoWrapper(Message message) {
        this(message, false);
    }

    public ProtoWrapper(Message message, boolean discardable) {
        this.message = message;
        this.discardable = discardable;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * A discardable message is dropped, not reported as a failure, when its peer is not connected.
     */
    public boolean isDiscardable() {
        return discardable;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getRemoteGuid() {
        RemotePeer peer = session != null ? session.getRemotePeer() : null;
        return peer != null ? peer.getGuid() : 0;
    }

    /**
     * The options declared for the message type, or null when it declares none (the stand-in protocol declares
     * none, so every message counts as unprivileged).
     */
    public MessageOptions getMessageOptions() {
        return null;
    }

    @Override
    public byte[] toBytes() {
        return message.toByteArray();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message.getClass().getSimpleName() + ", requestId=" + requestId + "]";
    }

    /**
     * Options a message type declares.
     */
    public interface MessageOptions {

        /**
         * Whether only an authority may send the message; null when not declared.
         */
        Boolean isPrivileged();
    }
}
