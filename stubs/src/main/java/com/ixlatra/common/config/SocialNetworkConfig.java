// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

/**
 * The service's settings for the computers and users of its social network.
 */
public class SocialNetworkConfig {

    public final ComputerConfigSet computerConfigs = new ComputerConfigSet();
    public final UserConfigSet userConfigs = new UserConfigSet();
}
