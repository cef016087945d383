// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

/**
 * The service's own settings for one user of the social network.
 */
public class UserConfig {

    public final ConfigItem<Integer> userId = new ConfigItem<>(null);
    public final ConfigItem<String> manifestPath = new ConfigItem<>(null);
    public final ConfigItem<Boolean> manifestPathDefault = new ConfigItem<>(true);
}
