/*
 * Answers GET requests in one of two modes, chosen by whether a task parameter is present. With a
 * task id, it runs AsyncTaskStatusGetCmd through the inherited runtime and returns that task's
 * state as JSON. Otherwise it asks each diagnostic responder from the runtime provider for its
 * JSON, optionally filtered by a comma-separated list of responder simple class names, and merges
 * the results into one object.
 */
package com.renrilin.engine.diag;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.renrilin.core.CommandException;
import com.renrilin.engine.diag.asynctask.AsyncTaskState;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IInternalRuntimeProvider;
import com.google.common.net.MediaType;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A rest handler that will route messages to the Engine diagnostic services.
 * Expects the following request params:
 * - task=id (Optional). - Reports the state of the given async task instead of the services.
 * - services=a,b,c (Optional). - A list of servics to report on, reports on all services when absent.
 * {@link IEngineDiagResponder}
 *
 */
public class EngineDiagnosticRestHandler extends ARestHandler {
    private static final Logger log = LoggerFactory.getLogger(EngineDiagnosticRestHandler.class);
    private static final long serialVersionUID = -7209586228964716385L;
    static final String SERVICES_REQUEST_PARAM = "services";
    static final String TASK_REQUEST_PARAM = "task";
    /**
     * The same app object handed to the superclass, kept under this type to reach
     * getDiagnosticResponders.
     */
    private final IInternalRuntimeProvider runtimeProvider;

    public EngineDiagnosticRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        this.runtimeProvider = app;
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws CommandException {
        // A null from getStringOptional is treated as an absent parameter.
        final Optional<String> taskParam = Optional.ofNullable(queryParams.getStringOptional(TASK_REQUEST_PARAM));
        HttpResponse response;

        if (taskParam.isPresent()) {
            // For example task=42 gives taskId 42; a non-numeric value throws
            // NumberFormatException out of get.
            final long taskId = Long.valueOf(taskParam.orElse("0"));
            response = getTaskResponse(taskId);
        } else {
            response = getServiceResponse(queryParams);
        }

        return response;
    }

    HttpResponse getTaskResponse(long taskId) {
        final AsyncTaskStatusGetCmd cmd = new AsyncTaskStatusGetCmd(taskId);
        // An id the tracker no longer holds comes back as EXPIRED, so the body looks like
        // {"Status":"EXPIRED"}.
        final AsyncTaskState result = runtime.run(cmd);
        final JsonObject taskStatusObject = new JsonObject();
        taskStatusObject.addProperty("Status", result.toString());
        final HttpResponse response = new HttpResponse(taskStatusObject.toString());
        response.setContentType(MediaType.JSON_UTF_8);
        return response;
    }

    HttpResponse getServiceResponse(QueryParams queryParams) {
        // An absent parameter becomes "", which the check below treats the same as an empty list.
        final String servicesParam = Optional.ofNullable(queryParams.getStringOptional(SERVICES_REQUEST_PARAM)).orElse("");

        boolean bypassServiceCheck;
        Set<String> services;

        if (servicesParam == null || servicesParam.equals("")) {
            bypassServiceCheck = true;
            services = null;
        } else {
            bypassServiceCheck = false;
            // Names are matched exactly, so "A, B" yields "A" and " B", and the second matches no
            // simple class name.
            String[] servicesArray = servicesParam.split(",");
            services = new HashSet<>(Arrays.asList(servicesArray));
        }

        final JsonObject responseObject = new JsonObject();
        for (IEngineDiagResponder diagResponder : runtimeProvider.getDiagnosticResponders()) {
            // The bypass flag is tested first, so services is never dereferenced while null.
            if (bypassServiceCheck || services.contains(diagResponder.getClass().getSimpleName())) {
                try {
                    // Results are keyed by simple class name; two responders sharing one have the
                    // later entry replace the earlier.
                    responseObject.add(diagResponder.getClass().getSimpleName(), diagResponder.getDiagnostics());
                } catch (Throwable t) {
                    // Catching Throwable lets one failing responder be logged and left out while
                    // the others still appear.
                    log.warn("Unable to get engine diagnostics for {}", t, diagResponder.getClass().getSimpleName());
                }
            }
        }

        // If no responder matches, the body is {}.
        final HttpResponse response = new HttpResponse(responseObject.toString());
        response.setContentType(MediaType.JSON_UTF_8);
        return response;
    }
}
