/*
 * Public entry points to force a PAC refresh and to read the source URL last used.
 */
package com.renrilin.service.proxy;

import com.renrilin.service.IUniversalService;

public interface ProxyAutoConfigService extends IUniversalService {
    void fetchRemotePACFile();

    String getLastRetrievedUrl();
}
