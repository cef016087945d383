/*
 * Base message whose payload is a single int, encoded as four big-endian bytes by toBytes and read
 * back by fromBytes.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public abstract class IntegerMessage extends Message {

	private static final long serialVersionUID = -7510096255671598032L;

	private int value;

	public IntegerMessage() {
	}
	
	/**
	 * @param value
	 */
	public IntegerMessage(int value) {
		this.value = value;
	}
	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.messaging.message.Message#toBytes()
	 */
	@Override
	public byte[] toBytes() {
	    // Integer.SIZE/8 is 32/8 = 4 bytes, so a value of 1 gives the array 00 00 00 01.
	    ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE/8);
	    buf.putInt(this.value);
	    return buf.array();
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		// Reads the first four bytes; fewer than four throws BufferUnderflowException, and any
		// extra bytes are ignored.
		this.value = buf.getInt();
	}
	
	@Override    
	public String toString() {
	    return super.toString() + this.value;
	}

}
