// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

/**
 * Makes requests to one server and API: each path is taken relative to the requester's URL and API prefixes.
 */
public interface IRestRequester {

    RestRequestBuilder get(String path);

    RestRequestBuilder post(String path);

    RestRequestBuilder put(String path);

    /**
     * A GET whose response body is written to the file at outputPath.
     */
    RestRequestBuilder download(String path, String outputPath);
}
