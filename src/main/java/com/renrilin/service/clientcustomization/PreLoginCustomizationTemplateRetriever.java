/*
 * Fetches the pre-login customization template for a deployment policy token and keeps
 * CustomizationRepository in step with the server's answer. getDataFromServer skips the request
 * for a blank token, stores the template on 200, removes any stored template on 404 and throws
 * CommandException for other statuses. makeHttpRequest builds its own GET to
 * /api/v3/PreLoginClientCustomization/{token} with default basic auth skipped.
 * CustomizationUniversalService creates a new instance for each server fetch.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RestRequestBuilder;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Get pre-login client customizations from the server for the given deployment policy token.
 */
class PreLoginCustomizationTemplateRetriever extends ResourceDataRetriever<CustomizationTemplate> {

    private final static Logger log = LoggerFactory.getLogger(PreLoginCustomizationTemplateRetriever.class, "ClientCustomization:: ");

    private static final String API_RESOURCE_PATH = "/api/v3";
    private static final String API_RESOURCE = "PreLoginClientCustomization";
    private final CustomizationRepository customizationRepository;
    private final String deploymentPolicyToken;

    public PreLoginCustomizationTemplateRetriever(final IRestRequesterBuilderFactory restRequesterFactory,
                                                  final String serverUrl,
                                                  final Class<CustomizationTemplate> type,
                                                  final String deploymentPolicyToken,
                                                  final CustomizationRepository customizationRepository) {
        super(restRequesterFactory, serverUrl, type);
        // Null is rejected here, but an empty string passes; CustomizationUniversalService passes
        // an empty string when no token is stored, and getDataFromServer handles that case.
        this.deploymentPolicyToken = Objects.requireNonNull(deploymentPolicyToken, "Must provide a valid deploymentPolicyToken to get pre login customizations.");
        this.customizationRepository = Objects.requireNonNull(customizationRepository, "Must provide a valid customizationRepository to get pre login customizations.");
    }

    @Override
    protected Optional<CustomizationTemplate> getDataFromServer() {
        // This path leaves the repository untouched, so a previously stored template is neither
        // replaced nor removed.
        if (StringUtils.isBlank(deploymentPolicyToken)) {
            log.info("PreLogin request cannot be made. The deploymentPolicyToken is empty/null");
            return Optional.empty();
        }

        final IRestResponse response = super.makeAndExecuteHttpRequest();
        // On 200 the parsed template is saved before it is returned, so later calls to
        // getPreLoginCustomizations find it in storage without asking the server.
        if (response.getStatus() == 200) {  // Success:: Customizations exist and are assigned to the deploymentPolicyToken. Customizations found and returned.
            final CustomizationTemplate template = getData(response);

            log.info("Request to get preLogin client customization data returned successful");
            customizationRepository.set(template);
            return Optional.of(template);
        } else if (response.getStatus() == 404) { // No customizations currently assigned to deploymentPolicyToken
            log.info("Unable to retrieve data from pre-authentication client customization api. Data not found for deploymentPolicyToken.");
            customizationRepository.remove();
        } else {
            log.warn("Unable to retrieve pre-authentication client customization data from resource for deploymentPolicyToken. Response status= {}", response.getStatus());
            // Any other status, for example 500, leaves storage as it was and raises
            // CommandException, which CustomizationUniversalService logs and turns into an empty
            // cache.
            throw new CommandException("Unable to retrieve client customization data. Response status: " + response.getStatus());
        }
        return Optional.empty();
    }

    /**
     * Make the HTTP request.
     *
     * Explicitly skips default basic auth.
     *
     * @return An HTTP REST request builder.
     */
    @Override
    public RestRequestBuilder makeHttpRequest() {
        // Builds the request from the factory without calling super.makeHttpRequest: the API
        // prefix is fixed to /api/v3, default basic auth is skipped, and the token becomes the
        // path parameter, giving GET {serverUrl}/api/v3/PreLoginClientCustomization/{token}.
        final RestRequestBuilder restRequest = restRequesterFactory.newBuilder()
                                                                   .urlPrefix(serverUrl)
                                                                   .apiPrefix(API_RESOURCE_PATH)
                                                                   .skipDefaultBasicAuth()
                                                                   .build()
                                                                   .get("/" + getApiResource()).pathParameter(deploymentPolicyToken);
        return restRequest;
    }

    @Override
    protected String getApiResource() {
        return API_RESOURCE;
    }
}
