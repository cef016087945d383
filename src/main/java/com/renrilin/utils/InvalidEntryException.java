package com.renrilin.utils;

public class InvalidEntryException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEntryException(final String message) {
        super(message);
    }
}
