package com.renrilin.bandwidth;

import com.google.gson.Gson;

/**
 * Reads the network utilization sites setting from its JSON.
 */
final class NetworkUtilizationSitesJSONAdapter {

    private NetworkUtilizationSitesJSONAdapter() {
    }

    static NetworkUtilizationSites fromJson(String json) {
        return new Gson().fromJson(json, NetworkUtilizationSites.class);
    }
}
