package com.renrilin.service.systemtray;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.event.IListener;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.cloaking.DeviceCloakingConstants;
import com.renrilin.service.cloaking.DeviceCloakingNotification;
import com.renrilin.service.config.ServiceConfigAddListenersEvent;
import com.renrilin.service.config.ServiceConfigRemoveListenersEvent;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Optional;

/**
 * Super type for OS-specific services that manage booting the system tray at startup.
 */
public abstract class SystemTrayOnStartupService extends AbstractIdleService implements IUniversalService {
    /**
     * Get the SystemTrayOnStartup class if appropriate
     */
    public static Class<? extends IUniversalService> getSystemTrayOnStartupServiceClass() {
        // Do not attempt to configure the system tray for dev
        if (SystemProperties.isDevEnv()) {
            // Callers must accept null here. Each subclass also rejects dev environments with a
            // state check.
            return null;
        }

        final Os os = SystemProperties.getOs();
        // Any OS other than Macintosh or Windows leaves this null, so no service is created.
        Class<? extends IUniversalService> service = null;
        if (os == Os.Macintosh) {
            service = SystemTrayOnStartupMacService.class;
        } else if (os == Os.Windows) {
            service = SystemTrayOnStartupWinService.class;
        }

        return service;
    }

    /** Log */
    static final Logger log = LoggerFactory.getLogger(SystemTrayOnStartupService.class, "SYSTRAY:: ");

    /** The service config, holds the 'systrayOnStartup' boolean value*/
    final IServiceConfig config;

    /** Used to determine device authorization */
    private final IServiceModel model;

    private final ISettingsProvider settingsProvider;

    /** Used to add and remove config value listeners */
    private final EventBus systemEventBus;

    /** Provides file system abstraction */
    final FileUtilityService fileUtilityService;

    /** Holds filesystem paths, used to resolve the LorbeTecDesktop executable path */
    final AgentPaths agentPaths;

    /** Listens for configuration property modification events */
    private final IListener listener = new com.renrilin.event.Listener(this);
    
    private final UniversalStorageService universalStorageService;

    /**
     * Storage key for the last cloaked state that handle() saw. It is read only when the device is
     * unauthorized and no cloaking notification triggered the call.
     */
    private static String SAVED_CLOAKING_CONFIGURATION = "savedCloakingConfiguration";

    SystemTrayOnStartupService(IServiceConfig config, IServiceModel model,
                               EventBus systemEventBus, FileUtilityService fileUtilityService, AgentPaths agentPaths,
                               ISettingsProvider settingsProvider, UniversalStorageService universalStorageService) {
        this.config = config;
        this.model = model;
        this.systemEventBus = systemEventBus;
        this.fileUtilityService = fileUtilityService;
        this.agentPaths = agentPaths;
        this.settingsProvider = settingsProvider;
        this.universalStorageService = universalStorageService;
    }

    @Override
    protected void startUp() {
        log.debug("STARTING");

        // Registration above must come before the post below. The EventBus delivers only to
        // subscribers already registered, so reversing them would skip the initial configuration.
        Stopwatch sw = Stopwatch.createStarted();

        // Register with the system event bus so we can populate config value listeners
        systemEventBus.register(this);

        // Add this listener as a listener on the systrayOnStartup and userHome property
        addConfigListeners(config.getConfig());

        // Trigger an initial configuration of the system tray on startup
        systemEventBus.post(new ServiceConfig.Events.SystrayOnStartupModifiedEvent());

        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");

        Stopwatch sw = Stopwatch.createStarted();

        // Remove config listeners
        removeConfigListeners(config.getConfig());
        // Unregistering after removal stops a later ServiceConfigAddListenersEvent from attaching
        // the config listeners again.
        systemEventBus.unregister(this);

        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }


    /**
     * Add 'this' as a listener for the 'systemTrayOnStartup' and 'userHome' properties.
     * @param config the ServiceConfig
     */
    private void addConfigListeners(ServiceConfig config) {
        log.trace("Add config listeners.");

        // Each property is tied to the event type that a handleEvent method below subscribes to.
        // The same listener instance is later passed to removeListener.
        this.config.getConfig().systrayOnStartup.addListener(listener, ServiceConfig.Events.SystrayOnStartupModifiedEvent.class);
        this.config.getConfig().userHome.addListener(listener, ServiceConfig.Events.UserHomeModifiedEvent.class);
    }

    /**
     * Remove 'this' as a listener for the 'systemTrayOnStartup' and 'userHome' properties.
     * @param config the ServiceConfig
     */
    private void removeConfigListeners(ServiceConfig config) {
        log.trace("Remove config listeners.");
        this.config.getConfig().systrayOnStartup.removeListener(listener);
        this.config.getConfig().userHome.removeListener(listener);
    }

    /**
     * Lets other components ask for the config listeners to be attached again.
     */
    @Subscribe
    public void handleEvent(ServiceConfigAddListenersEvent event)
    {
        addConfigListeners(event.getConfig());
    }

    /**
     * Lets other components ask for the config listeners to be detached.
     */
    @Subscribe
    public void handleEvent(ServiceConfigRemoveListenersEvent event)
    {
        removeConfigListeners(event.getConfig());
    }

    @Subscribe
    public void handleEvent(ServiceConfig.Events.UserHomeModifiedEvent event)
    {
        log.info("{} triggered SystemTrayOnStartupService", event.getName());
        handle(false);
    }

    @Subscribe
    public void handleEvent(ServiceConfig.Events.SystrayOnStartupModifiedEvent event)
    {
        log.info("{} triggered SystemTrayOnStartupService", event.getName());
        handle(false);
    }

    /**
     * Passing true forces the cloaked state to be read from settings, even on an unauthorized
     * device.
     */
    @Subscribe
    public void handleCloakingEvent(DeviceCloakingNotification event)
    {
        log.info("{} triggered SystemTrayOnStartupService", event.getName());
        handle(true);
    }

    /**
     * Configure the system tray on startup only if the following criteria are met:
     *   - systrayOnStartup config is true
     *   - device is not cloaked
     *
     *   Without authorization, and when not triggered by a cloaking event, the cloaked state is taken
     *   from the last saved cloaking configuration. Otherwise it is read from the settings.
     *   The resulting cloaked state is always saved.
     *   
     * @param cloakingTrigger whether a cloaking notification triggered this call
     */
    private void handle(boolean cloakingTrigger) {
        // Launch at login is set up only when this is true and the device is not cloaked. For
        // example, true plus cloaked passes false, which removes any existing launch entry.
        boolean launchOnStartup = config.getConfig().systrayOnStartup.getValue();
        boolean cloaked;
        // without authorization, and not triggered by cloaking
        if (!model.isAuthorized() && !cloakingTrigger) { 
            // then we pull the cloaking property from the saved configuration
            cloaked = getSavedCloakingConfiguration().orElse(false);
            // If nothing has been saved yet, the device counts as not cloaked.
            log.info("Cloaked from saved configuration = {}",cloaked );
        } else { 
            // else pull the cloaking property from the settings
            cloaked = (Boolean) settingsProvider.getSettingsManager().getGeneralSetting((SettingDefinition) DeviceCloakingConstants.DEVICE_CLOAKED);
            log.info("Cloaked from settings = {}",cloaked );
        }
        // Every trigger reapplies the setting. Configuring the tray again with the same value is
        // expected to be harmless.
        boolean setupTray = (launchOnStartup && !cloaked);
        configureSystemTrayOnStartup(setupTray);
        // always save the cloaking configuration
        saveCloakingConfiguration(cloaked);
    }
    
    /**
     * Empty until saveCloakingConfiguration has run once.
     */
    private Optional<Boolean> getSavedCloakingConfiguration(){
        return universalStorageService.getPropertyBoolean(SAVED_CLOAKING_CONFIGURATION);
    }

    /**
     * Saved on every call, whatever its source. The next unauthorized start reuses the state last
     * read here.
     */
    private void saveCloakingConfiguration(boolean cloakingConfiguration){
        universalStorageService.setPropertyBoolean(SAVED_CLOAKING_CONFIGURATION, cloakingConfiguration);
    }

    /**
     * Configure whether the system tray boots after login.
     *
     * @param launchOnStartup whether the system tray should be launched on startup
     */
    abstract void configureSystemTrayOnStartup(boolean launchOnStartup);
}
