/*
 * Base Guice module for universal services and agents, all bound as eager singletons. configure()
 * creates the agent and service multibinders. It also registers the runtime passed to the
 * constructor as a service, and under both IClientRuntimeService and IClientRuntime. Each added
 * service must carry a singleton annotation. It joins the IUniversalService set unless its feature
 * is disabled, and is always bound directly.
 */
package com.renrilin.service;

import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.messaging.IUniversalAgent;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public abstract class AbstractUniversalModule extends AbstractModule {
    private Multibinder<IUniversalService> services;
    private Multibinder<IUniversalAgent> agents;
    /**
     * Supplied at construction and bound as an instance, so Guice injects this object rather than
     * creating one.
     */
    private final IClientRuntimeService runtime;
    
    public AbstractUniversalModule(IClientRuntimeService runtime) {
        this.runtime = runtime;
    }

    protected void addAgent(Class<? extends IUniversalAgent> agent) {
        Preconditions.checkNotNull(agents, "Unable to add agent, configure() needs to first call super.configure().");
        // Agents skip the singleton-annotation check that services get; the eager-singleton scope
        // comes from the binding itself.
        agents.addBinding().to(agent).asEagerSingleton();
    }

    protected void addService(Class<? extends IUniversalService> service) {
        if (service == null) {
            return;
        }
        verifyAnnotatedWithSingletonScope(service);
        addServiceWithoutBinding(service);
        bind(service).asEagerSingleton();
    }

    /** Binds an interface to a service implementation. */
    protected <T extends IUniversalService> void addService(Class<T> type, Class<? extends T> service) {
        if (service == null) {
            return;
        }
        verifyAnnotatedWithSingletonScope(service);
        addServiceWithoutBinding(service);
        bind(type).to(service).asEagerSingleton();
    }

    @Override
    protected void configure() {
        agents = Multibinder.newSetBinder(binder(), IUniversalAgent.class);
        services = Multibinder.newSetBinder(binder(), IUniversalService.class);

        // ensure this instance is always injectable
        services.addBinding().toInstance(runtime);
        // One instance is bound under both interface keys, so injections of IClientRuntime and
        // IClientRuntimeService receive the same object.
        bind(IClientRuntimeService.class).toInstance(runtime);
        bind(IClientRuntime.class).toInstance(runtime);
    }

    private <T extends IUniversalService> void verifyAnnotatedWithSingletonScope(Class<? extends T> service) {
        // Either the javax.inject or the Guice @Singleton passes; the error message names the
        // class by its simple name.
        Preconditions.checkArgument(service.getAnnotation(Singleton.class) != null
                || service.getAnnotation(com.google.inject.Singleton.class) != null,
                "Service " + service.getSimpleName() + " MUST be annotated with @"
                        + Singleton.class.getSimpleName());
    }
    
    private void addServiceWithoutBinding(Class<? extends IUniversalService> service) {
        if (service == null) {
            return;
        }
        
        // services is used only when the feature is enabled and needs configure() to have run
        // first. A disabled service is left out of the set but is still bound directly by
        // addService.
        if (!FeatureToggles.isAssociatedFeatureDisabled(service, "The service will not be bound.")) {
            services.addBinding().to(service).asEagerSingleton();
        }
    }
}
