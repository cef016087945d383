package com.renrilin.utils;

/**
 * Operating systems the service knows, with their short codes.
 */
public enum Os {
    Windows("win"),
    Macintosh("mac"),
    Linux("linux"),
    Other("other");

    private final String code;

    Os(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
