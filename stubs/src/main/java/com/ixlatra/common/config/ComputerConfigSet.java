// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer configs of the social network, one per computer guid.
 */
public class ComputerConfigSet {

    private final List<ComputerConfig> configs = new ArrayList<>();

    /**
     * The config of the computer, made and kept when it has none yet: callers set values on it at once.
     */
    public synchronized ComputerConfig get(long guid) {
        ComputerConfig c = find(guid);
        if (c == null) {
            c = new ComputerConfig();
            c.guid.setValue(guid);
            configs.add(c);
        }
        return c;
    }

    private ComputerConfig find(long guid) {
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
            configs.remove(find(guid));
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
