// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: its path, parameters, headers and body, sent by {@link #execute()}.
 */
public class RestRequestBuilder {

    private final RestRequesterBuilder requester;
    private final String method;
    private final Path downloadTo;
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private boolean allowRedirects;

    RestRequestBuilder(RestRequesterBuilder requester, String method, String path, Path downloadTo) {
        this.requester = requester;
        this.method = method;
        this.path = new StringBuilder(path);
        this.downloadTo = downloadTo;
    }

    public RestRequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RestRequestBuilder bearerAuth(String token) {
        return header("Authorization", "Bearer " + token);
    }

    /**
     * Appends a path segment; its slashes stay.
     */
    public RestRequestBuilder pathParameter(String segment) {
        path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
        return this;
    }

    public RestRequestBuilder queryParameter(String name, String value) {
        query.append(query.length() == 0 ? '?' : '&')
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    /**
     * The request body: a String as it is, anything else as JSON.
     */
    public RestRequestBuilder body(Object body) {
        this.body = body instanceof String s ? s : new Gson().toJson(body);
        return header("Content-Type", body instanceof String ? "text/plain; charset=UTF-8" : "application/json");
    }

    public RestRequestBuilder allowRedirects(boolean allowRedirects) {
        this.allowRedirects = allowRedirects;
        return this;
    }

    public IRestResponse execute() {
        URI uri = URI.create(join(join(requester.urlPrefix, requester.apiPrefix), path.toString()) + query);
        if (requester.defaultBasicAuth && uri.getUserInfo() != null) {
            header("Authorization", "Basic " + Base64.getEncoder().encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8)));
        }
        if (requester.authProvider != null) {
            requester.authProvider.accept(this, uri.toString());
        }
        if (requester.userAgent != null) {
            header("User-Agent", requester.userAgent);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method,
                body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
        headers.forEach(request::header);
        try (HttpClient client = requester.newClient(allowRedirects)) {
            if (downloadTo != null) {
                HttpResponse<Path> response = client.send(request.build(), HttpResponse.BodyHandlers.ofFile(downloadTo));
                return new RestResponse(response.statusCode(), null);
            }
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new RestResponse(response.statusCode(), response.body());
        } catch (IOException | GeneralSecurityException e) {
            throw new RequestFailedException(method + " " + uri + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RequestFailedException(method + " " + uri + " interrupted", e);
        }
    }

    private static String join(String prefix, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return prefix;
        }
        String a = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        String b = suffix.startsWith("/") ? suffix.substring(1) : suffix;
        return a + "/" + b;
    }
}
