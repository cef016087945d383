/*
 * Guice module that creates USMTArgumentsBuilder as an eager singleton when the injector starts.
 */
package com.ixlatra.service.migration

import com.google.inject.AbstractModule

class MigrationModule : AbstractModule() {
    override fun configure() {
        super.configure()
        bind(USMTArgumentsBuilder::class.java).asEagerSingleton()
    }
}
