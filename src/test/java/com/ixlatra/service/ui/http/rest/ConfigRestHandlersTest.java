package com.ixlatra.service.ui.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.crypto.IProtectData;
import com.renrilin.os.ServerCommonFolders;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.properties.TypedProperty;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings (job 3): PUT bodies of /v1/ServiceUIConfig and /v1/ServicePeerConfig applied to the
 * service config, saved by the service's config store into the universal storage, and read back by
 * a new store after a restart, as GET then shows them.
 */
class ConfigRestHandlersTest {

    private static final String DATA_FOLDER = "c42.common.data.folder";

    @TempDir
    Path dir;

    @AfterEach
    void forgetDataFolder() throws Exception {
        System.clearProperty(DATA_FOLDER);
        forgetRememberedValue();
    }

    @Test
    void putValuesAreSavedAndReadBackAfterARestart() throws Exception {
        try (Agent agent = new Agent(dir)) {
            new ServiceUIConfigRestHandler(agent, null).put(null, new BodyParams(
                    "{\"showFullFilePath\": {\"value\": true}, \"locale\": {\"value\": \"fr_FR\"}, \"servicePort\": {\"value\": 1}}"));
            ServicePeerConfigRestHandler peer = new ServicePeerConfigRestHandler(agent, null);
            peer.put(null, new BodyParams("{\"useProxy\": {\"value\": true}, \"remotePACFileUrl\": {\"value\": \"http://127.0.0.1:9/proxy.pac\"},"
                    + " \"authority\": {\"value\": {\"address\": \"127.0.0.1\", \"port\": 4285}}}"));
            // Only the keys a body holds are applied.
            peer.put(null, new BodyParams("{\"useProxy\": {\"value\": false}}"));
        }

        try (Agent agent = new Agent(dir)) {
            ServiceConfig config = agent.getConfig();
            assertEquals(true, config.serviceUI.showFullFilePath.getValue());
            assertEquals("fr_FR", config.serviceUI.locale.getValue());
            assertEquals(4243, config.serviceUI.servicePort.getValue(), "the port is not taken from a PUT");
            assertEquals(false, config.servicePeer.useProxy.getValue());
            assertEquals("http://127.0.0.1:9/proxy.pac", config.servicePeer.remotePACFileUrl.getValue());
            assertEquals("127.0.0.1", config.servicePeer.authority.getValue().getAddress());
            assertEquals(4285, config.servicePeer.authority.getValue().getPort());

            JsonObject ui = JsonParser.parseString(new ServiceUIConfigRestHandler(agent, null).get(null, new QueryParams(Map.of())).body)
                    .getAsJsonObject();
            assertTrue(ui.getAsJsonObject("showFullFilePath").get("value").getAsBoolean(), ui.toString());
            assertEquals("fr_FR", ui.getAsJsonObject("locale").get("value").getAsString());
            assertFalse(ui.has("servicePort") || ui.has("autoLoginPasswordHash"), ui.toString());
        }
    }

    /**
     * The service's config store and universal storage in a data folder of their own, bound as the
     * platform module binds them; the agent's config and saving go to them as CPService's do.
     */
    private static final class Agent extends CPService implements AutoCloseable {
        private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        private final UniversalStorageService storage;
        private final IServiceConfig configService;

        Agent(Path dataFolder) throws Exception {
            System.setProperty(DATA_FOLDER, dataFolder.toString());
            forgetRememberedValue(); // as in a new process
            AgentPaths paths = new AgentPaths();
            ConfigUpdater configUpdater = new ConfigUpdater(this, executor);
            Injector injector = Guice.createInjector(binder -> {
                binder.bind(AgentPaths.class).toInstance(paths);
                binder.bind(IProtectData.class).toInstance(new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey()));
                binder.bind(ConfigUpdater.class).toInstance(configUpdater);
                binder.bind(EventBus.class).toInstance(new EventBus());
                binder.bind(IServiceConfig.class).to(ServiceConfigService.class);
            });
            storage = injector.getInstance(UniversalStorageService.class);
            storage.startAsync().awaitRunning();
            configService = injector.getInstance(IServiceConfig.class);
            ((Service) configService).startAsync().awaitRunning();
        }

        @Override
        public IApiClientRuntime getRuntime() {
            return null;
        }

        @Override
        public ServiceConfig getConfig() {
            return configService.getConfig();
        }

        @Override
        public void saveConfig() {
            configService.saveConfig();
        }

        /**
         * Ends as a killed process would, without the config store's stop (which saves again):
         * only what was saved along the way is kept.
         */
        @Override
        public void close() {
            storage.close();
            executor.shutdownNow();
        }
    }

    /** The data folder property keeps its first value for the life of the process. */
    private static void forgetRememberedValue() throws Exception {
        Field read = TypedProperty.class.getDeclaredField("read");
        read.setAccessible(true);
        read.setBoolean(ServerCommonFolders.FoldersConfig.COMMON_DATA_FOLDER, false);
    }
}
