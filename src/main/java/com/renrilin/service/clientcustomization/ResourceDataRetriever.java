package com.renrilin.service.clientcustomization;

import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RequestFailedException;
import com.renrilin.rest.requester.RestRequestBuilder;
import com.renrilin.utils.SslUtils;
import com.google.common.base.Throwables;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Fetches one resource of type T with a GET to serverUrl plus "/" plus getApiResource().
 * Subclasses supply the resource name.
 */
public abstract class ResourceDataRetriever<T>
{

    private static final Logger log = LoggerFactory.getLogger(ResourceDataRetriever.class, "ResourceDataRetriever:: ");

    protected IRestRequesterBuilderFactory restRequesterFactory;
    protected String serverUrl;
    private final Class<T> type;
    private final SslUtils sslUtils = new SslUtils();

    public ResourceDataRetriever(IRestRequesterBuilderFactory restRequesterFactory, String serverUrl, Class<T> type)
    {
        this.restRequesterFactory = Objects.requireNonNull(restRequesterFactory, "Must provide a valid restRequesterFactory.");
        this.serverUrl = Objects.requireNonNull(serverUrl, "Must provide a valid serverUrl.");
        this.type = Objects.requireNonNull(type, "Must provide a valid class type.");
    }

    /**
     * Path segment without a leading slash, because makeHttpRequest adds one. It also appears in
     * log and error messages.
     */
    protected abstract String getApiResource();

    /**
     * Send request to the API resource, build response object and return it to the caller.
     * 
     * @return T If successful, and the resource exists, an object of type T is returned, an empty Optional if not.
     */
    public Optional<T> get()
    {
        validate();
        return getDataFromServer();
    }

    protected Optional<T> getDataFromServer()
    {
        final IRestResponse response = makeAndExecuteHttpRequest();
        // Only 200 yields data. A 404, 400, 401 or any other status returns an empty Optional and
        // differs only in the log line. Failures to send surface as CommandException instead.
        if (response.getStatus() == HttpServletResponse.SC_OK) {
            T data = getData(response);
            log.debug("Request to get {} data returned successful", type.getTypeName());
            return Optional.of(data);
        } else if (response.getStatus() == HttpServletResponse.SC_NOT_FOUND) {
            log.debug("Unable to retrieve data from {} api. {} was not found", getApiResource(), type.getName());
            return Optional.empty();
        } else if (response.getStatus() == HttpServletResponse.SC_BAD_REQUEST) {
            log.debug("Unable to retrieve data from {} api. Bad request.", getApiResource());
            return Optional.empty();
        } else if (response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
            log.debug("Unable to retrieve data from {} api. Unauthorized.", getApiResource());
            return Optional.empty();
        }
        log.debug("Unable to retrieve data from {} api with status {}.", getApiResource(), response.getStatus());
        return Optional.empty();
    }

    protected IRestResponse makeAndExecuteHttpRequest() throws CommandException
    {
        // The field is overwritten with the converted URL before makeHttpRequest reads it, so
        // later calls start from the converted value.
        serverUrl = sslUtils.convertToHttps(serverUrl);
        try {
            final RestRequestBuilder request = makeHttpRequest();
            log.debug("Preparing to send {} GET request to resource: [{}/{}]", getApiResource(), serverUrl, getApiResource());
            return request.execute();
        } catch (RequestFailedException e) {
            // The whole cause chain goes into one message, e.g. "A, Caused by: B". The new
            // CommandException does not keep e as its cause.
            String reasons = Throwables.getCausalChain(e).stream()
                    .map(Throwable::toString)
                    .collect(Collectors.joining(", Caused by: "));
            throw new CommandException("Unable to make request to {} resource; {}", getApiResource(), reasons);
        }
    }

    protected RestRequestBuilder makeHttpRequest()
    {
        return restRequesterFactory.newBuilder()
                .urlPrefix(serverUrl)
                .build()
                .get("/" + getApiResource());
    }

    protected T getData(IRestResponse response)
    {
        log.debug("Successfully retrieved data from {} api.", getApiResource());
        return response.getData(type);
    }

    protected void validate()
    {
        // isBlank rejects null, empty and whitespace-only values. This check runs on serverUrl
        // before it is converted.
        if (StringUtils.isBlank(serverUrl)) {
            throw new CommandException("Unable to build {} request. The server url is not set.", getApiResource());
        }
    }
}
