/*
 * Tells the UI that an upgrade to a given version and build is under way. The two values travel as
 * tokens of a TokenMessage. The two-argument constructor hands both to the superclass as tokens,
 * and fromBytes reads them back in that same order.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

/**
 * This message is sent out to the UI to notify that an upgrade is under way.
 *
 */
public class UpgradingMessage extends TokenMessage implements IServiceMessage, IPriorityMessage {

	private static final long serialVersionUID = 7198441962934427677L;

	/**
	 * Empty until the constructor or fromBytes sets it.
	 */
	private String newVersion = "";
	private String newBuildNumber = "";

	public UpgradingMessage() {
		// object serialization
	}

	public UpgradingMessage(String newVersion, String newBuildNumber) {
		// Java requires the super call first, so the tokens are handed on before newVersion is
		// checked, and an empty version still throws IllegalArgumentException.
		super(new Object[] { newVersion, newBuildNumber });
		if (!LangUtils.hasValue(newVersion)) {
			throw new IllegalArgumentException("newVersion argument must have data");
		}
		this.newVersion = newVersion;
		this.newBuildNumber = newBuildNumber;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public String getNewBuildNumber() {
		return newBuildNumber;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		super.fromBytes(bytes);
		final StringTokenizer tokens = getTokenizer();
		if (tokens == null) {
			return;
		}

		// A missing token leaves the field at its current value, which is empty for a message
		// built by the no-argument constructor.
		if (tokens.hasMoreTokens()) {
			this.newVersion = tokens.nextToken();
		}

		if (tokens.hasMoreTokens()) {
			this.newBuildNumber = tokens.nextToken();
		}
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName());
		buffer.append("@").append(hashCode()).append("[ ");
		buffer.append("newVersion=").append(newVersion);
		buffer.append(", newBuildNumber=").append(newBuildNumber);
		buffer.append(" ]");
		return buffer.toString();
	}
}
