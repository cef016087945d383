/*
 * Raised when a PAC file is rejected or a script cannot be evaluated; each constructor passes its
 * message and cause unchanged to ProxyException.
 */
package com.lorbetec.net.proxy.pac.parser;

public class ProxyEvaluationException extends ProxyException {
    private static final long serialVersionUID = 1L;

    public ProxyEvaluationException() {
        super();
    }

    public ProxyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyEvaluationException(String message) {
        super(message);
    }

    public ProxyEvaluationException(Throwable cause) {
        super(cause);
    }
}
