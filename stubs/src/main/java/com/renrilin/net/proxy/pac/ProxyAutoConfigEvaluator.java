// Stand-in for the vendor's proxy library, written from its implementer (ProxyAutoConfigEvaluatorImpl): runs a proxy auto-config script for a URL.
package com.renrilin.net.proxy.pac;

import com.renrilin.net.proxy.ProxyAddressOrDirect;

import java.nio.file.Path;
import java.util.List;

public interface ProxyAutoConfigEvaluator {

    List<ProxyAddressOrDirect> getProxies(Path pacFile, String url, String host);

    List<ProxyAddressOrDirect> getProxies(String pacFileSource, String url, String host);
}
