/*
 * Declares the four REST verbs a handler answers, each returning an HttpResponse. GET and PUT take
 * a resource id, and POST takes only the body and the servlet request. DELETE receives the query
 * string as a raw parameter map rather than as QueryParams.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.IHttpHandler;
import com.renrilin.core.CommandException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public interface IRestHandler extends IHttpHandler {

    /**
     * Process GET request
     * 
     * @throws CommandException
     */
    HttpResponse get(String id, QueryParams queryParams) throws CommandException;

    /**
     * Process PUT request
     * 
     * @throws CommandException
     */
    HttpResponse put(String id, BodyParams params) throws CommandException;

    /**
     * Process POST request
     * 
     * @throws CommandException
     */
    HttpResponse post(BodyParams params, HttpServletRequest request) throws CommandException;

    /**
     * Process DELETE request
     * 
     * @throws CommandException
     */
    HttpResponse delete(String id, Map<String, String[]> queryParams) throws CommandException;

}
