package com.renrilin.messaging.message;

import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.peer.RemotePeer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the legacy (non-protobuf) messages. On the wire a message is its {@link #toBytes()}; the receiver makes
 * a new instance with the no-arg constructor and calls {@link #fromBytes(byte[])}. By default both use Java
 * serialization, and fromBytes copies the fields of the deserialized copy into this instance through
 * {@link #fromObject(Object)}. Subclasses with their own byte format override toBytes and fromBytes together.
 */
public abstract class Message implements IMessage, Serializable {

    private static final long serialVersionUID = 1L;

    private transient ISession session;

    public Message() {
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * The peer whose session delivered this message, or null for a message that was not received from a peer.
     */
    public RemotePeer getRemotePeer() {
        return session != null ? session.getRemotePeer() : null;
    }

    public long getRemoteGuid() {
        RemotePeer peer = getRemotePeer();
        return peer != null ? peer.getGuid() : 0;
    }

    /**
     * Sends the response back on the session this message arrived on, under this message's request id.
     */
    public void reply(IMessage response) throws MessageException {
        ISession from = getSession();
        if (from == null) {
            throw new MessageException("No session to reply on for " + this);
        }
        if (this instanceof IRequestMessage request && response instanceof IResponseMessage answer) {
            answer.setRequestId(request.getRequestId());
        }
        from.sendMessage(response);
    }

    /**
     * The id of the message type, its class's serialVersionUID.
     */
    public long getRemoteId() {
        return ObjectStreamClass.lookup(getClass()).getSerialVersionUID();
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to serialize " + getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    public void fromBytes(byte[] bytes) {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            fromObject(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to deserialize " + getClass().getName(), e);
        }
    }

    /**
     * Copies the state of another instance of the same class into this one: every non-static, non-transient field.
     */
    public void fromObject(Object o) {
        for (Class<?> c = getClass(); c != Message.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(o));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("Unable to copy field " + field, e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + " ";
    }
}
