// Stand-in for the vendor's logging library, written from its callers: an injectable face of C42LoggerConfig.
package com.renrilin.logging;

public interface IC42LoggerConfigWrapper {

    default void reconfigure(final String configFile) {
        C42LoggerConfig.reconfigure(configFile);
    }
}
