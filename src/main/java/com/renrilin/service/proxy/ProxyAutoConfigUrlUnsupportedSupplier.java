/*
 * Empty URL list for other platforms, so a refresh without a configured URL is skipped.
 */
package com.renrilin.service.proxy;

import java.util.List;

public class ProxyAutoConfigUrlUnsupportedSupplier implements ProxyAutoConfigUrlSupplier {

    public List<String> get() {
        return List.of();
    }
}
