/*
 * Gives components access to the settings manager.
 */
package com.renrilin.service.settings;

public interface ISettingsProvider {

    ISettingsManager getSettingsManager();
}
