/*
 * Guice bindings for the proxy package: both bindings are eager singletons, created when the
 * injector is built, and the URL supplier implementation is picked from the running OS.
 */
package com.renrilin.service.proxy;

import com.renrilin.utils.SystemProperties;
import com.google.inject.AbstractModule;

public class ProxyModule extends AbstractModule {

    @Override
    protected void configure() {
        super.configure();
        bind(ProxyConfigUtility.class).to(ProxyConfigUtilityImpl.class).asEagerSingleton();
        bind(ProxyAutoConfigUrlSupplier.class).to(getProxyAutoConfigUrlSupplierClass()).asEagerSingleton();
    }

    private Class<? extends ProxyAutoConfigUrlSupplier> getProxyAutoConfigUrlSupplierClass() {
        // Mac and Windows get native suppliers; any other OS gets the empty supplier, so only a
        // configured URL can drive a refresh there.
        switch (SystemProperties.getOs()) {
            case Macintosh:
                return ProxyAutoConfigUrlMacSupplier.class;
            case Windows:
                return ProxyAutoConfigUrlWinSupplier.class;
            default:
                return ProxyAutoConfigUrlUnsupportedSupplier.class;
        }
    }

}
