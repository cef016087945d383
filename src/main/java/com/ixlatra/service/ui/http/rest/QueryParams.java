package com.ixlatra.service.ui.http.rest;

import com.renrilin.utils.LangUtils;

import java.util.Map;

/**
 * The query string parameters of a REST request; a repeated parameter reads as its first value.
 */
public class QueryParams implements IRequestParams {

    private final Map<String, String[]> parameters;

    public QueryParams(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    @Override
    public long getLong(String key) throws RequestParamException {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    @Override
    public String getString(String key) throws RequestParamException {
        if (!LangUtils.hasValue(key)) {
            throw new RequestParamException("Null/Empty key");
        }
        String[] values = parameters.get(key);
        if (values == null || values.length == 0) {
            throw new RequestParamException("Missing key '" + key + "'");
        }
        return values[0];
    }

    @Override
    public Long getLongOptional(String key) {
        try {
            return getLong(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    @Override
    public String getStringOptional(String key) {
        try {
            String s = getString(key);
            return LangUtils.hasValue(s) ? s : null;
        } catch (RequestParamException e) {
            return null;
        }
    }
}
