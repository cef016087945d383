// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.proxy.pac;

import com.renrilin.messaging.Location;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;

import java.nio.file.Path;
import java.util.List;

/**
 * Gives the proxies a PAC file names for a location. It reads the locally cached PAC file only (fetching is the
 * proxy auto-config service's job), whatever the second constructor argument says.
 */
public class ProxyAutoConfigReader {

    private final Path pacFile;
    private final ProxyAutoConfigEvaluator evaluator;

    public ProxyAutoConfigReader(Path pacFile, boolean localFileOnly, ProxyAutoConfigEvaluator evaluator) {
        this.pacFile = pacFile;
        this.evaluator = evaluator;
    }

    public List<ProxyAddressOrDirect> getProxies(Location location) {
        return evaluator.getProxies(pacFile, "http://" + location.getFullAddress() + "/", location.getAddress());
    }
}
