package com.ixlatra.service.ui.http;

/**
 * Shared constants for the HTTP UI handlers. MAX_TIMEOUT_IN_MS is in milliseconds, so 180000 is
 * three minutes; MessageCatcher uses it when no timeout is given. SUCCESS_EMPTY_RESPONSE is one
 * shared instance reused for every empty success.
 */
public interface IHttpConstants {
    /** Log prefix */
    public static final String LOG_PREFIX = "UI:: ";

    /** Enum of Error types that can be returned as responses. */
    public enum Error {

        /** Bad request. */
        BAD_REQUEST,

        /** The HTTP method isn't supported for the specified resource. */
        METHOD_NOT_ALLOWED,

        /** The resource isn't accessible without proper authorization. */
        UNAUTHORIZED,

        /** The resource was not found. */
        NOT_FOUND,

        /** Internal server error. */
        INTERNAL_SERVER_ERROR,
    }

    /** Generic response defined for easy reuse. */
    public static final HttpResponse SUCCESS_EMPTY_RESPONSE = new HttpResponse("{\"errors\":[]}");

    /** Maximum time to wait for a response */
    public static final long MAX_TIMEOUT_IN_MS = 180000;

    /** Maximum time to wait for a config update response */
    public static final long MAX_TIMEOUT_FOR_CONFIG_UPDATE = 60000;

    /** HTTP method DELETE */
    public static final String METHOD_DELETE = "DELETE";

    /** HTTP method GET */
    public static final String METHOD_GET = "GET";

    /** HTTP method POST */
    public static final String METHOD_POST = "POST";

    /** HTTP method PUT */
    public static final String METHOD_PUT = "PUT";
}
