/*
 * Fixed names for the application and its data directory base, plus the authority selector API
 * URLs for production and development.
 */
package com.ixlatra.service;

public interface CPServiceConstant {

    final static public String C42_APP_BASE_NAME = "LorbeTec";

    public static final String C42_APP_DATA_BASE_NAME = "LorbeTec";

    public static final String AUTHORITY_SELECTOR_API_URL =
            "https://license-server.vendor.example/api/authority";
    public static final String AUTHORITY_SELECTOR_API_URL_FOR_DEV = "http://license.dev.vendor.example:5280/api/authority";
}
