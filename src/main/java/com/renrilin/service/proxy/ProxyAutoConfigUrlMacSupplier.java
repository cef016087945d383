/*
 * Supplies the PAC URL configured on macOS as a one-element list for the refresh service.
 */
package com.renrilin.service.proxy;

import com.renrilin.os.mac.proxy.MacProxyAutoConfig;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

class ProxyAutoConfigUrlMacSupplier implements ProxyAutoConfigUrlSupplier {

    private final MacProxyAutoConfig proxy;

    @Inject
    ProxyAutoConfigUrlMacSupplier(MacProxyAutoConfig proxy) {
        this.proxy = proxy;
    }

    @Override
    public List<String> get() {
        // Fails with IllegalStateException on every call made off macOS; a null or blank URL in
        // the list is dropped by the caller's blank filter.
        Preconditions.checkState(SystemProperties.isOs(Os.Macintosh));
        return Collections.singletonList(proxy.getProxyAutoConfigUrl());
    }
}
