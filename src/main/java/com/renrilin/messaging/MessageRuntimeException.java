package com.renrilin.messaging;

public class MessageRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
