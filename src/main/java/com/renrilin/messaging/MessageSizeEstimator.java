package com.renrilin.messaging;

/**
 * Rough in-memory sizes of message fields, in bytes.
 */
public final class MessageSizeEstimator {

    private MessageSizeEstimator() {
    }

    public static int sizeOf(String value) {
        return value == null ? 4 : 40 + 2 * value.length();
    }

    public static int sizeOf(Long value) {
        return value == null ? 4 : 16;
    }

    public static int sizeOf(Boolean value) {
        return value == null ? 4 : 16;
    }
}
