package com.renrilin.messaging;

/**
 * A message sent between peers or to the UI: a legacy {@link com.renrilin.messaging.message.Message} or a
 * {@link ProtoWrapper} around a protobuf message. An inbound message carries the session it arrived on.
 */
public interface IMessage {

    ISession getSession();

    void setSession(ISession session);

    /**
     * The bytes that go on the wire for this message.
     */
    byte[] toBytes();
}
