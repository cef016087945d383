// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;

public class RestResponse implements IRestResponse {

    /** Reads bodies into the callers' classes, Optional fields included. */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new OptionalAdapter()).create();

    private final int status;
    private final String body;

    public RestResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /**
     * A local 401 answer, for a request that could not be made for lack of credentials.
     */
    public static RestResponse unauthorized() {
        return new RestResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public <T> T getBody(Class<T> type) {
        return GSON.fromJson(body, type);
    }

    @Override
    public <T> T getData(Class<T> type) {
        JsonElement json = JsonParser.parseString(body);
        if (json.isJsonObject() && json.getAsJsonObject().has("data")) {
            json = json.getAsJsonObject().get("data");
        }
        return GSON.fromJson(json, type);
    }

    @Override
    public String toString() {
        return "RestResponse[status=" + status + "]";
    }
}
