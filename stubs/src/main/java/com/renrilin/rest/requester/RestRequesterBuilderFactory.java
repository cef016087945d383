// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

/**
 * Gives builders with no defaults set.
 */
public class RestRequesterBuilderFactory implements IRestRequesterBuilderFactory {

    @Override
    public RestRequesterBuilder newBuilder() {
        return new RestRequesterBuilder();
    }
}
