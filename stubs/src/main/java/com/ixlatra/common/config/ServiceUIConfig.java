// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;
import com.renrilin.messaging.Location;

/**
 * The UI section of the service config: the local UI port, locale and automatic login.
 */
public class ServiceUIConfig {

    public static final class Events {

        private Events() {
        }

        public static class AutoLoginPasswordHashModifiedEvent extends Event {
            public AutoLoginPasswordHashModifiedEvent() {
                super(null);
            }
        }

        public static class LocaleModifiedEvent extends Event {
            public LocaleModifiedEvent() {
                super(null);
            }
        }
    }

    public final ConfigItem<Integer> servicePort = new ConfigItem<>(4243);
    public final ConfigItem<String> locale = new ConfigItem<>(null);
    public final ConfigItem<Boolean> autoLogin = new ConfigItem<>(false);
    public final ConfigItem<String> autoLoginPasswordHash = new ConfigItem<>(null);
    public final ConfigItem<Boolean> showFullFilePath = new ConfigItem<>(false);

    public String getLocale() {
        return locale.getValue();
    }

    /**
     * Where the UI service listens: loopback, on the configured port.
     */
    public Location getServiceLocation() {
        return new Location("127.0.0.1:" + servicePort.getValue());
    }
}
