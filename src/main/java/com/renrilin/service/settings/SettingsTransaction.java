package com.renrilin.service.settings;

/**
 * A settings storage transaction, ended by closing it (try-with-resources).
 */
public class SettingsTransaction implements AutoCloseable {

    private final SettingsTransactionFinalizer finalizer;

    public SettingsTransaction(SettingsTransactionFinalizer finalizer) {
        this.finalizer = finalizer;
    }

    @Override
    public void close() {
        finalizer.endTransaction();
    }
}
