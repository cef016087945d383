// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

public interface IRestRequesterBuilderFactory {

    RestRequesterBuilder newBuilder();
}
