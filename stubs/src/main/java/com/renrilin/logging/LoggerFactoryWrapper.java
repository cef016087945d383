// Stand-in for the vendor's logging library, written from its callers: an injectable face of LoggerFactory.
package com.renrilin.logging;

public interface LoggerFactoryWrapper {

    default void redirectStandardOutAndError() {
        LoggerFactory.redirectStandardOutAndError();
    }
}
