/*
 * Wraps the three static mode factories of the provider configurator as instance methods, each
 * logging the chosen security mode before returning. Because they are instance methods, a
 * different factory can be passed to CryptoConfiguratorImpl's package-private constructor.
 */
package com.renrilin.service.crypto;

import com.renrilin.crypto.jce.Code42CryptoProviderConfigurator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class Code42CryptoProviderConfiguratorFactory {

    private static final Logger log = LoggerFactory.getLogger(Code42CryptoProviderConfiguratorFactory.class,
        "CRYPTO:: ");

    Code42CryptoProviderConfigurator normalMode() {
        log.info("SecurityMode is Normal");
        return Code42CryptoProviderConfigurator.normalMode();
    }

    Code42CryptoProviderConfigurator oldNormalMode() {
        log.info("SecurityMode is Old Normal");
        return Code42CryptoProviderConfigurator.oldNormalMode();
    }

    Code42CryptoProviderConfigurator fipsMode() {
        log.info("SecurityMode is Fips");
        return Code42CryptoProviderConfigurator.fipsMode();
    }
}
