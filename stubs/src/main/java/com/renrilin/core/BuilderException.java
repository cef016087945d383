// Stand-in for the vendor's command library, written from its callers: a builder given invalid values.
package com.renrilin.core;

public class BuilderException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuilderException(final String message) {
        super(message);
    }
}
