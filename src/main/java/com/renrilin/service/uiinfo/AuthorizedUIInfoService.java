/*
 * Keeps the certificate-validation flag in the shared UI info file in step with the general
 * setting while the authorized scope is running. On start it registers with the event bus and
 * writes the setting's current value through UIInfoUtility. After that, each settings notification
 * that updates or removes the setting's key rewrites the flag, and a removal falls back to the
 * setting's default. Shutdown unregisters, so later notifications no longer reach this instance.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.Objects;

/*
This service is responsible for updating the certificate validation setting and updating the ui_info file if it changes
 */
@AuthScope
public class AuthorizedUIInfoService extends AbstractIdleService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(AuthorizedUIInfoService.class);
    /**
     * Defaults to true. It is public because UIInfoService also uses its default when it creates a
     * new info file.
     */
    public static final BooleanSetting VALIDATE_CERTIFICATE = new BooleanSetting("device_certificate_validation_enabled",
            true);

    private final EventBus eventBus;
    private final UIInfoUtility uiInfoUtility;
    private final ISettingsManager settingsManager;

    @Inject
    public AuthorizedUIInfoService(final EventBus eventBus, final UIInfoUtility uiInfoUtility,
            final ISettingsManager settingsManager) {
        this.eventBus = Objects.requireNonNull(eventBus);
        this.uiInfoUtility = Objects.requireNonNull(uiInfoUtility);
        this.settingsManager = Objects.requireNonNull(settingsManager);
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    protected void startUp() {
        // Registering routes each SettingsUpdateNotification posted on the bus to
        // handleSettingsEvent through its @Subscribe annotation.
        this.eventBus.register(this);

        updateUiInfoFile();
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    protected void shutDown() {
        this.eventBus.unregister(this);
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    @SuppressWarnings("UnstableApiUsage")
    @Subscribe
    public void handleSettingsEvent(final SettingsUpdateNotification event){
        // Updates are checked first, so if one notification both updates and removes this key,
        // only the update is applied.
        SettingValue updated = event.getUpdatedGeneralSettingForKey(AuthorizedUIInfoService.VALIDATE_CERTIFICATE);
        if(updated != null){
            log.debug("Validate certificate setting changed to: {}", updated.getValue());
            // The raw value is converted to a boolean by the setting definition.
            // updateCertificateValidation skips the write when the file already holds that value.
            uiInfoUtility.updateCertificateValidation(AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getValue(updated.getValue()));
            return;
        }
        SettingValue deleted = event.getRemovedGeneralSettingForKey(AuthorizedUIInfoService.VALIDATE_CERTIFICATE);
        if(deleted != null){
            log.debug("Validate certificate setting removed. Updated to default value: {}", AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getDefaultValue());
            // A removed setting reverts the file to the default, which is true.
            uiInfoUtility.updateCertificateValidation(AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getDefaultValue());
            return;
        }
    }

    /*
    This updates the certificate validation boolean in the ui_info file. The other values in the file are handled by
    the UI Info Service.
     */
    private void updateUiInfoFile(){
        // Sends the live setting value to the file, replacing whatever default UIInfoService may
        // have written when it created the file.
        Boolean validateCertificate = settingsManager.getGeneralSetting(VALIDATE_CERTIFICATE);
        uiInfoUtility.updateCertificateValidation(validateCertificate);
    }
}
