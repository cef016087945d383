package com.renrilin.messaging.message;

/**
 * A message without payload: its type alone is the content.
 */
public abstract class EmptyMessage extends Message {

    private static final long serialVersionUID = 1L;

    private static final byte[] NO_BYTES = new byte[0];

    @Override
    public byte[] toBytes() {
        return NO_BYTES;
    }

    @Override
    public void fromBytes(byte[] bytes) {
    }
}
