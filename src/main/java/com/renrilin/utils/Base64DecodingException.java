package com.renrilin.utils;

public class Base64DecodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public Base64DecodingException(final Throwable cause) {
        super(cause);
    }
}
