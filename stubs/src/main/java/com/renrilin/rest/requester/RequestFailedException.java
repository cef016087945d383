// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

/**
 * The request could not be made or got no response.
 */
public class RequestFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
