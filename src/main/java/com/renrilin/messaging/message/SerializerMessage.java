package com.renrilin.messaging.message;

/**
 * A message carried by Java serialization whose subclasses copy their own state in {@link #fromObject(Object)}.
 */
public abstract class SerializerMessage extends Message {

    private static final long serialVersionUID = 1L;

    public SerializerMessage() {
    }

    @Override
    public abstract void fromObject(Object o);
}
