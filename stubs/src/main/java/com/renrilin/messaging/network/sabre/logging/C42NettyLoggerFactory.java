// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.sabre.logging;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Log4J2LoggerFactory;

/**
 * Sends Netty's internal logging to log4j2, where the service's own logging goes.
 */
public class C42NettyLoggerFactory extends InternalLoggerFactory {

    private final Log4J2LoggerFactory log4j2 = (Log4J2LoggerFactory) Log4J2LoggerFactory.INSTANCE;

    @Override
    protected InternalLogger newInstance(String name) {
        return log4j2.newInstance(name);
    }
}
