// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

import java.io.Serializable;

/**
 * The service's own settings for one computer of the social network, such as where its archive
 * is kept.
 */
public class ComputerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public final ConfigItem<Long> guid = new ConfigItem<>(null);
    public final ConfigItem<String> manifestPath = new ConfigItem<>(null);
    public final ConfigItem<Boolean> manifestPathDefault = new ConfigItem<>(true);
    public final ConfigItem<Long> allocatedCapacity = new ConfigItem<>(0L);

    @Override
    public String toString() {
        return "ComputerConfig[guid=" + guid.getValue() + ", manifestPath=" + manifestPath.getValue() + ", manifestPathDefault="
                + manifestPathDefault.getValue() + ", allocatedCapacity=" + allocatedCapacity.getValue() + "]";
    }
}
