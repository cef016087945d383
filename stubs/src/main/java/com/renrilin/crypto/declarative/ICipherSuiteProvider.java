// Stand-in for the vendor's crypto library, written from its callers: the TLS cipher suites the peer layer may use.
package com.renrilin.crypto.declarative;

import java.util.List;

public interface ICipherSuiteProvider {

    List<String> getCipherSuites();
}
