/*
 * Guice module that binds DownloadManager, PatchManager and UpgradeStateRepository as eager
 * singletons, created when the injector is built.
 */
package com.ixlatra.service.upgrade;

import com.google.inject.AbstractModule;

public class PatchModule extends AbstractModule {

    @Override
    protected void configure() {
        super.configure();

        bind(DownloadManager.class).asEagerSingleton();
        bind(PatchManager.class).asEagerSingleton();
        bind(UpgradeStateRepository.class).asEagerSingleton();
    }
}
