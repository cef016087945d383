// Stand-in for the vendor's exception library, written from its callers: an exception with a "{}" formatted message.
package com.renrilin.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * The message takes "{}" parameters like the loggers; the first Throwable among the parameters
 * becomes the cause.
 */
public class DebugException extends Exception {
    private static final long serialVersionUID = 1L;

    public DebugException() {
        super();
    }

    public DebugException(final Throwable cause) {
        super(cause);
    }

    public DebugException(final String message, final Object... params) {
        super(params.length == 0 ? message : new ParameterizedMessage(message, params).getFormattedMessage(), firstThrowable(params));
    }

    private static Throwable firstThrowable(final Object[] params) {
        for (Object p : params) {
            if (p instanceof Throwable) {
                return (Throwable) p;
            }
        }
        return null;
    }
}
