/*
 * Base Guice module that registers platform services as eager singletons. Each service goes into
 * an IPlatformService set multibinding and is also bound directly. ServiceStartupJob classes go
 * into a set of their own. configure() creates both multibinders, so subclasses must call
 * super.configure() before any add method.
 */
package com.renrilin.service;

import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public abstract class AbstractPlatformModule extends AbstractModule {
    private Multibinder<IPlatformService> services;
    private Multibinder<ServiceStartupJob> startupJobs;

    protected void addService(Class<? extends IPlatformService> service) {
        if (service == null) {
            return;
        }

        addServiceWithoutBinding(service);
        // As an eager singleton, the service is built when the injector is created rather than on
        // first use.
        bind(service).asEagerSingleton();
    }

    protected <T extends IPlatformService> void addService(Class<T> type, Class<? extends T> service) {
        if (service == null) {
            return;
        }
        // Requires a javax.inject or Guice @Singleton on the implementation; otherwise it throws
        // IllegalArgumentException naming the class.
        verifyAnnotatedWithSingletonScope(service);
        addServiceWithoutBinding(service);
        bind(type).to(service).asEagerSingleton();
    }

    protected void addStartupJob(Class<? extends ServiceStartupJob> job) {
    	if (job == null) {
    		return;
    	}
    	Preconditions.checkNotNull(startupJobs, "Unable to add startup jobs, configure() needs to first call super.configure().");
        // Jobs are added without a scope, so each injection of the job set gets new job instances.
        startupJobs.addBinding().to(job);
    }
    
    private void addServiceWithoutBinding(Class<? extends IPlatformService> service) {
        // The null check comes before the multibinder check, so a null class is ignored even if
        // configure() has not yet run.
        if (service == null) {
            return;
        }
        Preconditions.checkNotNull(services, "Unable to add service, configure() needs to first call super.configure().");
        services.addBinding().to(service).asEagerSingleton();
    }

    @Override
    protected void configure() {
        services = Multibinder.newSetBinder(binder(), IPlatformService.class);
        startupJobs = Multibinder.newSetBinder(binder(), ServiceStartupJob.class);
    }

    private <T extends IPlatformService> void verifyAnnotatedWithSingletonScope(Class<? extends T> service) {
        Preconditions.checkArgument(service.getAnnotation(Singleton.class) != null
                || service.getAnnotation(com.google.inject.Singleton.class) != null,
                "Service " + service.getName() + " MUST be annotated with @"
                        + Singleton.class.getSimpleName());
    }
}
