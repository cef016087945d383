/*
 * Reports the network transfer state on GET: the type of the active bandwidth rate service and the
 * global backup write limit converted to kilobits per second. Unlike the other handlers it uses a
 * plain Gson and a response class that does not extend ARestResponse, so the JSON holds just the
 * dtr object.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.core.CommandException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServletRequest;

public class NetworkStateRestHandler extends ARestHandler {
    private static final long serialVersionUID = 5984404049738572248L;

    private final Gson gson = new GsonBuilder().create();

    public NetworkStateRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse get(String id, final QueryParams queryParams) throws CommandException {
        final BandwidthDatarateServiceManager dtrService = app.getBandwidthRateService();
        final NetworkStateResponse response = new NetworkStateResponse();
        response.dtr = new DataTransferRate();
        response.dtr.serviceType = dtrService.getActiveBandwidthRateServiceType().toString();
        // Multiplying before dividing keeps precision. For example, 125000 bytes/s gives 1000000 /
        // 1000 = 1000 kbit/s, while 100 bytes/s gives 800 / 1000 = 0 because of integer division.
        response.dtr.sendRateKilobitsPerSecond = app.getBackupController().getGlobalWriteRateLimit() * 8L / 1000L; // bytes/s to kbit/s

        return new HttpResponse(gson.toJson(response));
    }

    @Override
    protected void checkAuthorized(HttpServletRequest req) throws UnauthorizedException {
    }

    /**
     * Every get overwrites the null and -1 defaults.
     */
    private static class DataTransferRate {
        String serviceType = null;
        long sendRateKilobitsPerSecond = -1;
    }

    private static class NetworkStateResponse {
        // Data transfer rate info
        public DataTransferRate dtr = null;
    }

}
