// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The user configs of the social network, one per user id.
 */
public class UserConfigSet {

    private final List<UserConfig> configs = new ArrayList<>();

    public synchronized UserConfig get(int userId) {
        for (UserConfig c : configs) {
            final Integer id = c.userId.getValue();
            if (id != null && id == userId) {
                return c;
            }
        }
        return null;
    }

    public synchronized void remove(UserConfig config) {
        configs.remove(config);
    }

    public synchronized List<UserConfig> values() {
        return new ArrayList<>(configs);
    }
}
