// Stand-in for the vendor's service config library, written from its callers: the service config kept as XML in the universal storage.
package com.renrilin.service.config;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.ConfigUpdater;
import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;

import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Loads the service config from the universal storage on first use (from my.service.xml and the
 * defaults in the conf folder when none is stored yet), saves it back there, and sends it to the
 * authority through the ConfigUpdater. It also hands out that config where ServiceConfig itself is injected.
 */
@Singleton
public class ServiceConfigService extends AbstractIdleService implements IServiceConfig, Provider<ServiceConfig> {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfigService.class, "SC:: ");

    private static final String KEY = "SERVICE_CONFIG";
    private static final String MY_SERVICE_XML = "my.service.xml";
    private static final String APP_NAME = "LorbeTec";

    /**
     * Posted after the config has been saved.
     */
    public static class ServiceConfigSaveEvent {
    }

    private final UniversalStorageService storage;
    private final AgentPaths agentPaths;
    private final ConfigUpdater configUpdater;
    private final EventBus eventBus;

    private final Object lock = new Object();
    private ServiceConfig config;

    @Inject
    ServiceConfigService(UniversalStorageService storage, AgentPaths agentPaths, ConfigUpdater configUpdater,
            EventBus eventBus) {
        this.storage = storage;
        this.agentPaths = agentPaths;
        this.configUpdater = configUpdater;
        this.eventBus = eventBus;
    }

    @Override
    protected void startUp() {
        storage.addDependentService(this);
        configUpdater.setConfigProvider(this);
    }

    @Override
    protected void shutDown() {
        persist();
    }

    @Override
    public ServiceConfig getConfig() {
        synchronized (lock) {
            if (config == null) {
                config = load();
            }
            return config;
        }
    }

    @Override
    public ServiceConfig get() {
        return getConfig();
    }

    private ServiceConfig load() {
        Path confDir = agentPaths.getConfDirectory();
        Optional<String> xml = storage.getPropertyString(KEY);
        try {
            if (xml.isPresent()) {
                ServiceConfig stored = new ServiceConfig(null, confDir, APP_NAME);
                stored.fromXml(xml.get(), new ConfigProperties.Builder().buildLoadFromDisk(false));
                log.info("Loaded ServiceConfig from UDB");
                return stored;
            }
            ServiceConfig loaded = new ServiceConfig(confDir.resolve(MY_SERVICE_XML).toFile(), confDir, APP_NAME);
            loaded.load(CPVersion.getVersion());
            if (loaded.installVersion.getValue() == null) {
                loaded.installVersion.setValue(CPVersion.getVersion());
            }
            storage.setPropertyString(KEY, loaded.toXmlString(true));
            log.info("Created ServiceConfig from the conf folder and saved it to UDB");
            return loaded;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the service config", e);
        }
    }

    @Override
    public void persist() {
        synchronized (lock) {
            if (config == null) {
                return;
            }
            storage.setPropertyString(KEY, config.toXmlString(true));
        }
        eventBus.post(new ServiceConfigSaveEvent());
    }

    /**
     * Saves, and has the authority told later.
     */
    @Override
    public void saveConfig() {
        persist();
        configUpdater.schedule();
    }

    /**
     * Saves, and has the authority told right away.
     */
    @Override
    public void saveConfigNow() {
        persist();
        configUpdater.send();
    }

    /**
     * Saves, then waits up to waitTime milliseconds for the authority to take the config.
     */
    @Override
    public ConfigUpdater.Result saveConfig(long waitTime) {
        persist();
        return configUpdater.sendAndBlock(waitTime);
    }
}
