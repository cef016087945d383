package com.ixlatra.service.ui.http;

import com.google.common.net.MediaType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

/**
 * HTTP server response body and status.
 */
public class HttpResponse {
    /** The HTTP status code, see {@link jakarta.servlet.http.HttpServletResponse} for list of constants. */
    public final int statusCode;
    /** The response body, can be JSON or Binary data. */
    public final String body;
    /** MediaType is the content's mime type + encoding. Default JSON UTF-8. **/
    public MediaType contentType = MediaType.JSON_UTF_8;

    /**
     * Constructor.
     *
     * @param body
     *            the JSON data to be passed back to the UI
     */
    public HttpResponse(final String body) {
        // Defaults to 200.
        this(HttpServletResponse.SC_OK, body);
    }

    /**
     * Constructor.
     *
     * @param statusCode
     * @param body
     */
    public HttpResponse(final int statusCode, final String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    /**
     * Set the content type of the body...
     *
     * @param contentType - MediaType is a String pair: type "/" subtype
     */
    public void setContentType(final MediaType contentType) {
        // AHttpHandler calls contentType.toString() whenever the body is not blank, so null is
        // refused here.
        Objects.requireNonNull(contentType);
        this.contentType = contentType;
    }
}
