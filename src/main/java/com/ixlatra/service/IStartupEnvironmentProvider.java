package com.ixlatra.service;

import java.util.Map;

/**
 * Provides methods for obtaining startup parameters.
 */
public interface IStartupEnvironmentProvider {

    /**
     * @return The parsed commandline arguments.
     */
    Map<String, String> getParsedStartupArguments();

}
