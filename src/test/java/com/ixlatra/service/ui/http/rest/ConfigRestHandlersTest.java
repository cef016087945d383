package com.ixlatra.service.ui.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.NotFoundException;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingRestHandler;
import com.renrilin.service.settings.SettingScope;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.settings.SettingsResolver;
import com.renrilin.service.settings.SettingsStorage;
import com.renrilin.service.settings.SettingsTransaction;
import com.lorbetec.service.settings.SettingValue;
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
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings: PUT bodies of /v1/ServiceUIConfig, ServicePeerConfig, GeneralSettings,
 * ServiceBackupConfig and BackupConfig applied to the service config, saved by the service's config
 * store into the universal storage, and read back by a new store after a restart, as GET then shows
 * them; /v1/LogLevel and /v1/Log on the running log4j2 loggers; /v1/Setting from the settings manager.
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

    @Test
    void generalBackupAndEngineSettingsKeepTheirOwnFieldsAndThrottleBounds() throws Exception {
        try (Agent agent = new Agent(dir)) {
            new GeneralSettingsRestHandler(agent, null).put(null, new BodyParams(
                    "{\"userIdleDelay\": {\"value\": 60000}, \"systrayOnStartup\": {\"value\": false}}"));
            // A key the handler does not list is not applied.
            new ServiceBackupConfigRestHandler(agent, null).put(null, new BodyParams(
                    "{\"highBandwidthRate\": {\"value\": 2.5}, \"minimumBatteryPercent\": {\"value\": 40}, \"tcpNoDelay\": {\"value\": false}}"));
            BackupConfigRestHandler engine = new BackupConfigRestHandler(agent, null);
            engine.put(null, new BodyParams("{\"idleThrottleRate\": {\"value\": 100}, \"maintenanceInterval\": {\"value\": 3600000}}"));
            assertThrows(BadRequestException.class, () -> engine.put(null, new BodyParams("{\"activeThrottleRate\": {\"value\": 0}}")));
        }

        try (Agent agent = new Agent(dir)) {
            ServiceConfig config = agent.getConfig();
            assertEquals(60000L, config.userIdleDelay.getValue());
            assertEquals(false, config.systrayOnStartup.getValue());
            assertEquals(2.5f, config.serviceBackup.highBandwidthRate.getValue());
            assertEquals(40, config.serviceBackup.minimumBatteryPercent.getValue());
            assertEquals(true, config.serviceBackup.tcpNoDelay.getValue());
            assertEquals(100, config.serviceBackup.backup.idleThrottleRate.getValue());
            assertEquals(3600000L, config.serviceBackup.backup.maintenanceInterval.getValue());
            assertEquals(20, config.serviceBackup.backup.activeThrottleRate.getValue(), "an out-of-range rate is refused");

            // Each GET leaves out the sections and fields its handler excludes.
            JsonObject general = getJson(new GeneralSettingsRestHandler(agent, null));
            assertEquals(60000L, general.getAsJsonObject("userIdleDelay").get("value").getAsLong(), general.toString());
            assertFalse(general.has("serviceUI") || general.has("serviceBackup"), general.toString());
            JsonObject backup = getJson(new ServiceBackupConfigRestHandler(agent, null));
            assertEquals(40, backup.getAsJsonObject("minimumBatteryPercent").get("value").getAsInt(), backup.toString());
            assertFalse(backup.has("backup") || backup.has("tcpNoDelay"), backup.toString());
            JsonObject engine = getJson(new BackupConfigRestHandler(agent, null));
            assertEquals(100, engine.getAsJsonObject("idleThrottleRate").get("value").getAsInt(), engine.toString());
            assertFalse(engine.has("backupPaths"), engine.toString());
        }
    }

    @Test
    void aRefusedThrottleRateLeavesTheIntervalsOfTheSamePutUnchanged() throws Exception {
        try (Agent agent = new Agent(dir)) {
            BackupConfig backup = agent.getConfig().serviceBackup.backup;
            Object maintenance = backup.maintenanceInterval.getValue();
            Object verify = backup.verifyBlocksInterval.getValue();
            assertThrows(BadRequestException.class, () -> new BackupConfigRestHandler(agent, null).put(null, new BodyParams(
                    "{\"maintenanceInterval\": {\"value\": 7200000}, \"verifyBlocksInterval\": {\"value\": 7200000}, \"idleThrottleRate\": {\"value\": 0}}")));
            assertEquals(maintenance, backup.maintenanceInterval.getValue());
            assertEquals(verify, backup.verifyBlocksInterval.getValue());
        }
    }

    @Test
    void logLevelChangesTheRunningLevelsAndLogWritesTheMessage() throws Exception {
        CPService app = app(null);
        String category = LogRestHandler.class.getName();
        Level root = LogManager.getRootLogger().getLevel();
        List<String> lines = new CopyOnWriteArrayList<>();
        Appender capture = new AbstractAppender("t11", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(category);
        logger.addAppender(capture);
        try {
            LogLevelRestHandler levels = new LogLevelRestHandler(app, null);
            levels.post(new BodyParams("{\"level\": \" info \", \"category\": \"" + category + "\"}"), null);
            assertTrue(logger.isInfoEnabled());
            assertEquals("INFO", JsonParser.parseString(levels.get(category, null).body).getAsJsonObject().get("level").getAsString());
            levels.post(new BodyParams("{\"level\": \"warn\"}"), null);
            assertEquals(Level.WARN, LogManager.getRootLogger().getLevel(), "no category: the root level");
            assertEquals("WARN", JsonParser.parseString(levels.get(null, null).body).getAsJsonObject().get("level").getAsString());

            // The message is logged; a body without one is logged whole.
            LogRestHandler log = new LogRestHandler(app, null);
            log.post(new BodyParams("{\"message\": \"from the UI\"}"), null);
            log.post(new BodyParams("{\"text\": 1}"), null);
            assertTrue(lines.stream().anyMatch(l -> l.endsWith("from the UI")), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.endsWith(":: {\"text\": 1}")), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.endsWith("JSON={\"text\": 1}")), "the warning shows the body: " + lines);
        } finally {
            logger.removeAppender(capture);
            Configurator.setLevel(category, (Level) null);
            Configurator.setRootLevel(root);
        }
    }

    @Test
    void settingIsAnsweredFromTheResolvedGeneralSettings() throws Exception {
        List<SettingValue> stored = List.of(new SettingValue("ui.theme", "dark", SettingScope.ORG),
                new SettingValue("ui.theme", "light", SettingScope.DEVICE), new SettingValue("ui.blank", " ", SettingScope.ORG));
        SettingsStorage storage = (SettingsStorage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SettingsStorage.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "beginTransaction" -> new SettingsTransaction(() -> { });
                    case "get" -> stored.stream().filter(v -> v.getKeyName().equals(args[0])).toList();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        SettingsManager settings = new SettingsManager(storage, new SettingsResolver(), null, new EventBus());
        Injector injector = Guice.createInjector(binder -> binder.bind(ISettingsManager.class).toInstance(settings));
        SettingRestHandler handler = new SettingRestHandler(app(new IApiClientRuntime() {
            public <T> T run(ApiClientCmd<T> command) {
                injector.injectMembers(command);
                return command.exec();
            }

            public <T> Future<T> runAsync(ApiClientCmd<T> command) {
                throw new UnsupportedOperationException();
            }
        }), null);
        assertEquals("{\"ui.theme\":\"light\"}", handler.get("ui.theme", null).body, "the most specific scope");
        assertThrows(BadRequestException.class, () -> handler.get(" ", null));
        assertThrows(NotFoundException.class, () -> handler.get("ui.none", null));
        assertThrows(NotFoundException.class, () -> handler.get("ui.blank", null));
    }

    private static JsonObject getJson(ARestHandler handler) throws Exception {
        return JsonParser.parseString(handler.get(null, new QueryParams(Map.of())).body).getAsJsonObject();
    }

    /** An agent whose commands run on the given runtime. */
    private static CPService app(IApiClientRuntime runtime) {
        return new CPService() {
            @Override
            public IApiClientRuntime getRuntime() {
                return runtime;
            }
        };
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
