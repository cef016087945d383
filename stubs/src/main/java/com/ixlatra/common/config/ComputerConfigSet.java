// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer configs of the social network, one per computer guid.
 */
public class ComputerConfigSet {

    private final List<ComputerConfig> configs = new ArrayList<>();

    public synchronized ComputerConfig get(long guid) {
        for (ComputerConfig c : configs) {
            final Long g = c.guid.getValue();
            if (g != null && g == guid) {
                return c;
            }
        }
        return null;
    }

    /**
     * Replaces the config of the same computer, if any.
     */
    public synchronized void add(ComputerConfig config) {
        final Long guid = config.guid.getValue();
        if (guid != null) {
            configs.remove(get(guid));
        }
        configs.add(config);
    }

    public synchronized void remove(ComputerConfig config) {
        configs.remove(config);
    }

    public synchronized List<ComputerConfig> values() {
        return new ArrayList<>(configs);
    }
}
