package com.renrilin.service.cloaking;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * Hides the agent from the device's user while the device cloaking setting is on, and shows it
 * again when it is turned off. A change is announced with a DeviceCloakingNotification; cloaking
 * also tells open UIs to close.
 */
public abstract class DeviceCloakingService extends AbstractIdleService implements IAuthorizedService {

    protected static final Logger log = LoggerFactory.getLogger(DeviceCloakingService.class);

    protected final ISettingsManager settingsManager;
    protected final EventBus systemEventBus;
    protected final UIController uiController;
    protected final AgentPaths agentPaths;

    private boolean cloaked;

    protected DeviceCloakingService(ISettingsManager settingsManager, EventBus systemEventBus, UIController uiController,
            AgentPaths agentPaths) {
        this.settingsManager = settingsManager;
        this.systemEventBus = systemEventBus;
        this.uiController = uiController;
        this.agentPaths = agentPaths;
    }

    /**
     * The cloaking service of this OS, or null where cloaking isn't supported.
     */
    public static Class<? extends DeviceCloakingService> getCloakingServiceClass() {
        Os os = SystemProperties.getOs();
        if (os == Os.Linux) {
            return DeviceCloakingLinuxService.class;
        }
        if (os == Os.Macintosh) {
            return DeviceCloakingMacService.class;
        }
        return null;
    }

    abstract void enableCloaking();

    abstract void disableCloaking();

    @Override
    protected void startUp() {
        systemEventBus.register(this);
        // Applied either way: a device cloaked in an earlier run is uncloaked when the setting was turned off meanwhile.
        apply(isCloakedSetting());
    }

    @Override
    protected void shutDown() {
        systemEventBus.unregister(this);
    }

    @Subscribe
    public void handleSettingsUpdate(SettingsUpdateNotification notification) {
        if (notification.hasSettingChanged(DeviceCloakingConstants.DEVICE_CLOAKED)) {
            boolean cloak = isCloakedSetting();
            if (cloak != cloaked) {
                apply(cloak);
            }
        }
    }

    private boolean isCloakedSetting() {
        return settingsManager.getGeneralSetting(DeviceCloakingConstants.DEVICE_CLOAKED);
    }

    private synchronized void apply(boolean cloak) {
        log.info("Device cloaking {}", cloak ? "enabled" : "disabled");
        if (cloak) {
            enableCloaking();
            uiController.sendBroadcast(new ShutdownMessage());
        } else {
            disableCloaking();
        }
        cloaked = cloak;
        systemEventBus.post(new DeviceCloakingNotification());
    }
}
