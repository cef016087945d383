package com.renrilin.messaging;

import com.renrilin.service.settings.ISettingsManager;

/**
 * An interface for anything that can return a reference to an {@link ISettingsManager}.
 */
public interface ISettingsManagerProvider {

    /**
     * Called on every setting fetch by ClientMessagingSettingProvider, so each lookup goes through
     * the manager returned at that moment.
     */
    ISettingsManager getSettingsManager();

}
