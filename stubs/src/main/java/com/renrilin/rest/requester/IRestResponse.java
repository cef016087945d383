// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

public interface IRestResponse {

    int getStatus();

    /**
     * The response body as text; null for a download.
     */
    String getBody();

    /**
     * The body read as JSON into the given type.
     */
    <T> T getBody(Class<T> type);

    /**
     * The "data" member of a JSON body of the form {"data": ...} (the whole body when it has none), read into the
     * given type.
     */
    <T> T getData(Class<T> type);
}
