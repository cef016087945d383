/*
 * Decodes a log record received as bytes into its level, application name, class name, method name
 * and message text, taking one token for each in that fixed order from the tokenizer the parent
 * builds. A field whose token is absent keeps its previous value.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;

public class LogMessage extends TokenMessage {

	private static final long serialVersionUID = -5727235272137234551L;

	private Level level;
	private String applicationName;
	private String className;
	private String methodName;
	private String message;

	public LogMessage() {
	}

	/**
	 * @return the level
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public void fromBytes(final byte[] bytes) {
		super.fromBytes(bytes);

		// A null tokenizer leaves every field unchanged.
		StringTokenizer tokens = getTokenizer();
		if (tokens == null) {
			return;
		}

		if (tokens.hasMoreTokens()) {
			String levelName = tokens.nextToken();
			// Level.toLevel falls back to DEBUG for a name log4j does not recognise.
			level = Level.toLevel(levelName);
		}

		if (tokens.hasMoreTokens()) {
			applicationName = tokens.nextToken();
		}

		if (tokens.hasMoreTokens()) {
			className = tokens.nextToken();
		}

		if (tokens.hasMoreTokens()) {
			methodName = tokens.nextToken();
		}

		if (tokens.hasMoreTokens()) {
			// Only one token is read for the message, and any tokens after it are ignored.
			message = tokens.nextToken();
		}

	}

	@Override
	public long getRemoteId() {
		// The remote id is this class's serialVersionUID.
		return serialVersionUID;
	}

}
