/*
 * Supplies the current Windows user's PAC URL, read through the native interface, as a one-element
 * list.
 */
package com.renrilin.service.proxy;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.List;
import java.util.Objects;

class ProxyAutoConfigUrlWinSupplier implements ProxyAutoConfigUrlSupplier {

    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigUrlWinSupplier.class, "PROXY:: ");
    private final ICPNative cpNative;

    @Inject
    ProxyAutoConfigUrlWinSupplier(ICPNative cpNative) {
        // The OS check runs at construction, so creating this supplier anywhere but Windows fails
        // with IllegalStateException; ProxyModule binds it only there.
        Preconditions.checkState(SystemProperties.isOs(Os.Windows));
        this.cpNative = Objects.requireNonNull(cpNative);
    }

    @Override
    public List<String> get() {
        log.info("Getting the OS proxy config URL for the current user.");
        return List.of(cpNative.getAutoProxyConfigUrl());
    }
}
