package com.ixlatra.service.ui.http.rest;

import static com.ixlatra.service.Unconstructed.allocate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * /v1/NetworkState: which limit is in force and the send limit the backup applies, which
 * it holds in bytes per second.
 */
class NetworkStateRestHandlerTest {

    @Test
    void reportsTheLimitInForceAndTheSendLimitInKilobitsPerSecond() throws Exception {
        App app = new App();
        app.backup.limitBytesPerSecond = 125_000; // 1,000,000 bits per second

        String body = new NetworkStateRestHandler(app, null).get(null, new QueryParams(Map.of())).body;

        assertEquals("{\"dtr\":{\"serviceType\":\"LAN_WAN\",\"sendRateKilobitsPerSecond\":1000}}", body);
    }

    /** No site or schedule settings, the default config; the backup controller only reports its limit. */
    private static final class App extends CPService {
        final ServiceConfig config = new ServiceConfig(null, Path.of("conf"), "test");
        final EventBus eventBus = new EventBus();
        final Backup backup = allocate(Backup.class);

        @Override
        public IApiClientRuntime getRuntime() {
            return null;
        }

        @Override
        public ServiceConfig getConfig() {
            return config;
        }

        @Override
        public ISettingsManager getSettingsManager() {
            return new ISettingsManager() {
                @Override
                public <T> T getGeneralSetting(SettingDefinition<T> definition) {
                    return definition.getDefaultValue();
                }

                @Override
                public <T> T getBackupSetSetting(SettingDefinition<T> definition, long backupSetId) {
                    return definition.getDefaultValue();
                }

                @Override
                public void retrieveSettingsFromAuthority() {
                }
            };
        }

        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public BackupController getBackupController() {
            return backup;
        }
    }

    /** Made without its constructor, which needs the whole running service. */
    private static final class Backup extends BackupController {
        long limitBytesPerSecond;

        private Backup() {
            super((CPService) null, null, null, null, null);
        }

        @Override
        public long getGlobalWriteRateLimit() {
            return limitBytesPerSecond;
        }
    }
}
