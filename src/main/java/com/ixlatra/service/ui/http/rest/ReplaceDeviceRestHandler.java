/*
 * Exposes the replace-device state of the service model over HTTP. GET reports the state with no
 * token check, and PUT applies only the fields present in the body. PUT flags a change only when a
 * supplied value differs from the current one, except for inProgress, which always counts as a
 * change. When anything changed, PUT saves the whole service model first and then notifies the
 * replace-device model's observers.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.core.CommandException;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

/**
 *  Exposes and updates the replace device model.
 *
 * HTTP GET  - 200 w/ current replace device model info as JSON
 * HTTP PUT  - Update the replace device model info
 */
public class ReplaceDeviceRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4109186362256896561L;
    /**
     * Plain Gson, so the primitive booleans are always written and a null screenState is left out
     * of the output.
     */
    private final Gson gson;

    public ReplaceDeviceRestHandler(final CPService app, final HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        gson = new GsonBuilder().create();
    }

    /**
     * Checks whether the request should be authorized. Overridden because GET requests should not be authorized in this
     * service.
     *
     * @param request
     * @throws UnauthorizedException
     */
    @Override
    protected void checkAuthorized(final HttpServletRequest request) throws UnauthorizedException {
        // The method name is compared ignoring case, so only GET skips the check and PUT or any
        // other method goes through the base token check.
        final String method = request.getMethod();
        if (!LangUtils.equalsIgnoreCase("GET", method)) {
            super.checkAuthorized(request);
        }
    }


    @Override
    public HttpResponse get(final String id, final QueryParams queryParams) {
        final ReplaceDeviceResponse response = new ReplaceDeviceResponse();

        final ReplaceDeviceModel replaceDeviceModel = app.getModel().getReplaceDeviceModel();
        response.available = replaceDeviceModel.isAvailable();
        response.inProgress = replaceDeviceModel.isInProgress();
        // The guid is sent as a string; String.valueOf turns a Long of 42 into "42" and a null
        // guid into the text "null".
        response.deviceSelectedGuid = String.valueOf(replaceDeviceModel.getDeviceSelectedGuid());
        response.screenState = replaceDeviceModel.getScreenState();

        final String json = gson.toJson(response);
        return new HttpResponse(json);
    }

    /**
     * Allow updating the replace device model.
     *
     * @param id
     * @param params
     *
     * @return IHttpConstants.SUCCESS_EMPTY_RESPONSE
     *
     * @throws CommandException
     * @throws JsonParseException
     */
    @Override
    public HttpResponse put(final String id, final BodyParams params) throws CommandException, JsonParseException {
        final ServiceModel model = app.getModel();
        final ReplaceDeviceModel replaceDeviceModel = model.getReplaceDeviceModel();
        boolean modelChanged = false;

        // A null from these optional getters is treated as "not sent", and unsent fields leave the
        // model as it is.
        final String screenState = params.getStringOptional("screenState");
        final Long deviceSelectedGuid = params.getLongOptional("deviceSelectedGuid");
        final Boolean available = params.getBooleanOptional("available");
        final Boolean inProgress = params.getBooleanOptional("inProgress");

        if (screenState != null) {
            final String originalScreenState = replaceDeviceModel.getScreenState();
            // Objects.equals allows a null current value, so setting a screen state for the first
            // time counts as a change.
            if (!Objects.equals(originalScreenState, screenState)) {
                replaceDeviceModel.setScreenState(screenState);
                modelChanged = true;
            }
        }

        if (deviceSelectedGuid != null) {
            final Long originalDeviceSelectedGuid = replaceDeviceModel.getDeviceSelectedGuid();
            if (!Objects.equals(originalDeviceSelectedGuid, deviceSelectedGuid)) {
                replaceDeviceModel.setDeviceSelectedGuid(deviceSelectedGuid);
                modelChanged = true;
            }
        }

        if (available != null) {
            final boolean originalAvailable = replaceDeviceModel.isAvailable();
            // The boolean is boxed for the comparison, so sending the current value (for example
            // true while already true) makes no change.
            if (!Objects.equals(originalAvailable, available)) {
                replaceDeviceModel.setAvailable(available);
                modelChanged = true;
            }
        }

        // true sets the flag, while false calls reset() instead of clearing only the flag. Either
        // way a change is recorded, so even a repeated false saves and notifies.
        if (inProgress != null) {
            if (inProgress) {
                replaceDeviceModel.setInProgress(inProgress);
            } else {
                replaceDeviceModel.reset();
            }
            modelChanged = true;
        }

        // Saving comes before notifying, and nothing is saved or notified when every supplied
        // value matched the model.
        if (modelChanged) {
            model.save();
            replaceDeviceModel.notifyObservers();
        }

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    /**
     * Gson fills the JSON from these private fields by reflection, so renaming a field renames its
     * JSON key.
     */
    private static final class ReplaceDeviceResponse extends ARestResponse {
        private boolean available;
        private boolean inProgress;
        private String deviceSelectedGuid;
        private String screenState;
    }

}
