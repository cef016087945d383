/*
 * Builds the authenticated request for one customization template version. It takes the request
 * from ResourceDataRetriever and adds bearer auth, a version/details path segment and an
 * idType=version query.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequestBuilder;

import java.util.Objects;

/**
 * Get client customizations from the server for the given version.
 */
public class PostLoginCustomizationTemplateRetriever extends ResourceDataRetriever<CustomizationTemplate> {

    private final long version;
    private final String accessToken;

    private static final String API_RESOURCE = "ClientCustomization";
    private static final String DETAILS = "details";
    private static final String IDTYPE = "idType";
    private static final String VERSION = "version";

    public PostLoginCustomizationTemplateRetriever(final IRestRequesterBuilderFactory restRequesterFactory,
                                                   final String serverUrl,
                                                   final Class<CustomizationTemplate> type,
                                                   final String accessToken,
                                                   final long version) {
        super(restRequesterFactory, serverUrl, type);
        // A null token fails at construction, so no request is built without a bearer token.
        this.accessToken = Objects.requireNonNull(accessToken, "Must provide a valid access token to get post login customizations.");
        this.version = version;
    }

    /**
     * Make the HTTP request.
     * 
     * @return An HTTP REST request builder.
     */
    @Override
    public RestRequestBuilder makeHttpRequest() {
        // For version 7, the path parameter is "7/details" and the query is idType=version.
        return super.makeHttpRequest().bearerAuth(accessToken).pathParameter(version + "/" + DETAILS).queryParameter(IDTYPE, VERSION);
    }

    @Override
    public String getApiResource() {
        return API_RESOURCE;
    }
}
