/*
 * Wraps a raw JSON request body and hands out typed fields from its top-level object. Parsing is
 * left to rootElement's load, which is reached through get. rootObject builds on it by casting the
 * parsed element to a JSON object. The typed getters all go through get, which rejects empty keys
 * and absent fields, and they convert Gson's conversion exceptions into RequestParamException. The
 * Optional variants swallow that exception and return null. getAsClass and getParamAsClass instead
 * bind JSON onto a class through the shared Gson.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.util.LazyParam;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class BodyParams implements IRequestParams {
    
    private final String rawJson;
    private LazyParam<JsonElement> rootElement;
    private LazyParam<JsonObject> rootObject;
    private final Gson gson;
    
    public BodyParams(String rawJson) {
        this.rawJson = rawJson;
        this.gson = new RestJsonBuilder().create();
        
        this.rootElement = new LazyParam<JsonElement>() {

            @Override
            protected JsonElement load() {
                return new JsonParser().parse(rawJson);
            }
            
        };
        
        this.rootObject = new LazyParam<JsonObject>() {

            @Override
            protected JsonObject load() {
                // A body that is a JSON array or primitive makes getAsJsonObject throw
                // IllegalStateException here, which the typed getters report as an invalid field
                // format.
                return rootElement.get().getAsJsonObject();
            }
            
        };
    }
    
    @Override
    public long getLong(String key) throws RequestParamException {
        try {
            // A string element such as "12" converts to 12, while "abc" raises
            // NumberFormatException and is reported as Invalid field format.
            return get(key).getAsLong();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException | NumberFormatException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    @Override
    public String getString(String key) throws RequestParamException {
        try {
            return get(key).getAsString();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException e) {
            throw new RequestParamException("Invalid field format");
        }
    }
    
    private JsonElement get(String key) throws RequestParamException {
        if (!LangUtils.hasValue(key)) {
            throw new RequestParamException("Null/Empty key");
        }
        
        // Only an absent key gives null here; a key that is present is returned as-is for the
        // caller to convert.
        JsonElement element = rootObject.get().get(key);
        if (element == null) {
            throw new RequestParamException("Missing key '" + key + "'");
        }
        
        return element;
    }
    
    public Boolean getBoolean(String key) throws RequestParamException {
        try {
            return get(key).getAsBoolean();
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException e) {
            throw new RequestParamException("Invalid field format");
        }
    }
    
    /**
     * Gets the {@link Boolean} for the given key, or null if one could not be found.
     */
    public Boolean getBooleanOptional(String key) {
        try {
            return getBoolean(key);
        } catch (RequestParamException e) {
            // Expected when the key is missing or not a Boolean
            return null;
        }
    }
    
    /**
     * Gets the {@link Long} for the given key, or null if one could not be found.
     */
    @Override
    public Long getLongOptional(String key) {
        try {
            return getLong(key);
        } catch (RequestParamException e) {
            // Expected when the key is missing or not a Long
            return null;
        }
    }
    
    /**
     * Gets the {@link String} for the given key, or null if one could not be found.
     */
    @Override
    public String getStringOptional(String key) {
        try {
            String s = getString(key);
            // An empty string counts as missing, so {"name": ""} yields null, the same as an
            // absent key.
            return LangUtils.hasValue(s) ? s : null;
        } catch (RequestParamException e) {
            // Expected when the key is missing or not a String
            return null;
        }
    }
    
    public <T> T getParamAsClass(String key, Class<T> clazz) {
        // get runs before the try, so a missing key leaves this method with the Missing key
        // message rather than Invalid field format.
        JsonElement content = get(key);
        try {
            return gson.fromJson(content, clazz);
        } catch (JsonSyntaxException e) {
            throw new RequestParamException("Invalid field format");
        }
    }
    
    public <T> T getAsClass(Class<T> clazz) throws RequestParamException {
        try {
            // Binds the whole body text rather than one field, reparsing rawJson independently of
            // the tree held by rootElement.
            return this.gson.fromJson(rawJson, clazz);
        } catch (JsonSyntaxException e) {
            throw new RequestParamException("Invalid field format");
        }
    }
    
    public String getRawJson() {
        return this.rawJson;
    }
    
    public JsonElement getRootElement() {
        return this.rootElement.get();
    }
    
    public JsonObject getRootObject() {
        return this.rootObject.get();
    }
}
