package com.lorbetec.net.proxy.pac.parser;

/**
 * Base of the proxy auto-config failures.
 */
public class ProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProxyException() {
        super();
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(Throwable cause) {
        super(cause);
    }
}
