// Stand-in for the vendor's crypto library, written from its callers: runs code that needs providers outside FIPS mode.
package com.renrilin.crypto.jce;

import java.util.function.Supplier;

public interface ICode42CryptoFallback {

    <T> T withNonFipsProviders(Supplier<T> action);
}
