/*
 * Serves the authority address fallback list over HTTP GET. The handler runs
 * AuthorityAddressFallbacksApiClientCmd through the runtime, wraps the returned list in a response
 * object, and serializes that object to JSON with a Gson from RestJsonBuilder. No per-request
 * authorization check is made here.
 */
package com.ixlatra.service.authorityAddressFallback;

import com.ixlatra.service.AuthorityFallback;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.ARestResponse;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

public class AuthorityAddressFallbacksRestHandler extends ARestHandler {

    private static final Logger log = LoggerFactory.getLogger(AuthorityAddressFallbacksRestHandler.class);
    private static final long serialVersionUID = -2806596712326788317L;

    public AuthorityAddressFallbacksRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    /**
     * The empty body means this handler rejects no request before get runs.
     */
    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {

    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) {
        log.debug("Begin GET for authority address fallback list");
        AuthorityFallbacks fallbacks = runtime.run(new AuthorityAddressFallbacksApiClientCmd());
        // A null list from getFallbacks is replaced by an empty list in the response constructor,
        // so the serialized field is never null.
        AuthorityAddressFallbacksResponse response = new AuthorityAddressFallbacksResponse(fallbacks.getFallbacks());
        Gson gson = new RestJsonBuilder().create();
        String json = gson.toJson(response);
        log.debug("Response: {}", response);
        return new HttpResponse(json);
    }

    /**
     * Gson serializes this object's fields by name, so clients receive the list under
     * authorityFallbacks.
     */
    public class AuthorityAddressFallbacksResponse extends ARestResponse {
        private List<AuthorityFallback> authorityFallbacks;

        public AuthorityAddressFallbacksResponse(List<AuthorityFallback> fallbacks) {
            this.authorityFallbacks = (fallbacks != null ? fallbacks : new ArrayList<>());
        }

        public List<AuthorityFallback> getAuthorityFallbacks() {
            return authorityFallbacks;
        }
    }
}
