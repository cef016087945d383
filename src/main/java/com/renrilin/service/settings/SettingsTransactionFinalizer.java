package com.renrilin.service.settings;

/**
 * Ends a settings transaction begun on the same thread.
 */
public interface SettingsTransactionFinalizer {

    void endTransaction();
}
