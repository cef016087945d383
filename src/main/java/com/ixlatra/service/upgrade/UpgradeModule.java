/*
 * Guice module that binds UpgradeAuthorizedStorageProvider as an eager singleton.
 */
package com.ixlatra.service.upgrade;

import com.google.inject.AbstractModule;

public class UpgradeModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(UpgradeAuthorizedStorageProvider.class).asEagerSingleton();
    }
}
