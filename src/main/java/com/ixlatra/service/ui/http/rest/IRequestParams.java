package com.ixlatra.service.ui.http.rest;

/**
 * Named parameters of a REST request.
 */
public interface IRequestParams {

    long getLong(String key) throws RequestParamException;

    String getString(String key) throws RequestParamException;

    Long getLongOptional(String key);

    String getStringOptional(String key);
}
