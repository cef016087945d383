/*
 * Holds a single string payload for a message. The value is encoded to and decoded from UTF-8
 * bytes, and subclasses can read it as an int or a long, where an empty value reads as zero. The
 * text form is the base message's text with the value appended, and the size estimate adds the
 * value's size to a fixed amount.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

public abstract class StringMessage extends Message {

	private static final long serialVersionUID = -6653233632822042046L;

	private String value;

	public StringMessage() {
	}

	public StringMessage(String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns 0 when LangUtils.hasValue rejects the value; otherwise Integer.parseInt throws
	 * NumberFormatException for non-numeric text or text outside int range.
	 */
	protected int toInt() {
		if (!LangUtils.hasValue(this.value)) {
			return 0;
		}
		else {
			return Integer.parseInt(this.value);
		}
	}

	/**
	 * Same rule as toInt but with long range, so "3000000000" parses here and would fail in toInt.
	 */
	protected long toLong() {
		if (!LangUtils.hasValue(this.value)) {
			return 0;
		}
		else {
			return Long.parseLong(this.value);
		}
	}

	// ----------------------------------------------------------------------
	// Bytes Methods
	// ----------------------------------------------------------------------
	@Override
	public byte[] toBytes() {
		return Utf8.getBytes(this.value);
	}

	public void fromBytes(byte[] bytes) {
		this.value = Utf8.newString(bytes);
	}

	// ----------------------------------------------------------------------
	// Message Methods
	// ----------------------------------------------------------------------
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(value);
		return sb.toString();
	}

	public int getMessageSizeEstimate() {
		// Fixed base of 16 plus whatever MessageSizeEstimator reports for the string.
		int size = 16;
		size += MessageSizeEstimator.sizeOf(value);
		return size;
	}

}
