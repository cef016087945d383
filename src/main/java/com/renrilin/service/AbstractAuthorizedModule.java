/*
 * Base Guice module that registers services and agents in AuthScope. Each service is checked for
 * the @AuthScope annotation and for the absence of any singleton annotation. It is then added to
 * an IAuthorizedService set multibinding and also bound directly in that scope. configure() binds
 * AuthScope and creates both multibinders, so subclasses must call super.configure() before adding
 * anything.
 */
package com.renrilin.service;

import com.renrilin.featuretoggle.FeatureToggles;
import com.renrilin.messaging.IAuthorizedAgent;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public abstract class AbstractAuthorizedModule extends AbstractModule {
    private Multibinder<IAuthorizedService> services;
    private Multibinder<IAuthorizedAgent> agents;

    /**
     * Package-private, so only classes in this package can add agents. It needs the agents
     * multibinder that configure() creates.
     */
    void addAgent(Class<? extends IAuthorizedAgent> agent) {
        Preconditions.checkNotNull(agents, "Unable to add agent, configure() needs to first call super.configure().");
        agents.addBinding().to(agent).in(AuthScope.class);
    }

    protected void addService(Class<? extends IAuthorizedService> service) {
        if (service == null) {
            return;
        }
        verifyAnnotatedWithAuthScope(service);
        addServiceWithoutBinding(service);
        // The direct binding is made even when a feature toggle keeps the service out of the set.
        bind(service).in(AuthScope.class);
    }

    /** Binds an interface to a service implementation. */
    protected <T extends IAuthorizedService> void addService(Class<T> type, Class<? extends T> service) {
        if (service == null) {
            return;
        }
        verifyAnnotatedWithAuthScope(service);
        addServiceWithoutBinding(service);
        bind(type).to(service).in(AuthScope.class);
    }
    
    private void addServiceWithoutBinding(Class<? extends IAuthorizedService> service) {
        if (service == null) {
            return;
        }
        Preconditions.checkNotNull(services, "Unable to add service, configure() needs to first call super.configure().");
        // A service whose associated feature is disabled is left out of the IAuthorizedService
        // set, but it has already passed the annotation checks.
        if (!FeatureToggles.isAssociatedFeatureDisabled(service, "The service will not be bound.")) {
            services.addBinding().to(service).in(AuthScope.class);
        }
    }

    private <T extends IAuthorizedService> void verifyAnnotatedWithAuthScope(Class<? extends T> service) {
        // Rejects both javax.inject and Guice singleton annotations. For example, a class marked
        // with @AuthScope and @javax.inject.Singleton fails with IllegalArgumentException.
        Preconditions.checkArgument(service.isAnnotationPresent(AuthScope.class),
                "Unable to add service, " + service.getSimpleName() + " is not annotated with @AuthScope.");
        Preconditions.checkArgument(service.getAnnotation(Singleton.class) == null
                && service.getAnnotation(com.google.inject.Singleton.class) == null,
                "Service " + service.getSimpleName() + " must NOT be a singleton");
    }

    @Override
    protected void configure() {
        // Ties the AuthScope annotation to an AuthorizedScope instance, which every
        // in(AuthScope.class) binding made by this module uses.
        bindScope(AuthScope.class, new AuthorizedScope());
        agents = Multibinder.newSetBinder(binder(), IAuthorizedAgent.class);
        services = Multibinder.newSetBinder(binder(), IAuthorizedService.class);
    }
}
