// Stand-in for the vendor's command library, written from its callers: the failure of a command, with its error code.
package com.renrilin.core;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A command failure carrying an error enum (Error.SYSTEM when none is given) and a message that takes
 * "{}" parameters; the first Throwable among the parameters becomes the cause.
 */
public class CommandException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public enum Error {
        SYSTEM
    }

    private final Enum<?> error;

    public CommandException(final Throwable cause) {
        super(cause);
        this.error = Error.SYSTEM;
    }

    public CommandException(final String message, final Object... args) {
        this(Error.SYSTEM, message, args);
    }

    public CommandException(final Enum<?> error, final String message, final Object... args) {
        super(format(message, args), firstThrowable(args));
        this.error = error;
    }

    public Enum<?> getError() {
        return error;
    }

    static String format(final String message, final Object[] args) {
        return args.length == 0 ? message : new ParameterizedMessage(message, args).getFormattedMessage();
    }

    static Throwable firstThrowable(final Object[] args) {
        for (Object a : args) {
            if (a instanceof Throwable) {
                return (Throwable) a;
            }
        }
        return null;
    }
}
