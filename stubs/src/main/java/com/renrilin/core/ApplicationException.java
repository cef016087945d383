// Stand-in for the vendor's command library, written from its callers: a command failure answered with its own HTTP status.
package com.renrilin.core;

public class ApplicationException extends CommandException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApplicationException(final int statusCode, final String message, final Object... args) {
        super(message, args);
        this.statusCode = statusCode;
    }

    public ApplicationException(final int statusCode, final Enum<?> error, final String message, final Object... args) {
        super(error, message, args);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
