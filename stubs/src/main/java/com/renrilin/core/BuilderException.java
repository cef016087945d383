// Stand-in for the vendor's command library, written from its callers: a builder given invalid values,
// a command failure (unchecked, as DataKeyRestHandler lets it through as one).
package com.renrilin.core;

public class BuilderException extends CommandException {
    private static final long serialVersionUID = 1L;

    public BuilderException(final String message) {
        super(message);
    }
}
