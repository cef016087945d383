/*
 * Reports whether the service was configured to run in FIPS mode.
 */
package com.renrilin.service.crypto;

public interface CryptoConfigurator {
    boolean isFips();
}
