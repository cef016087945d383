/*
 * Guava idle service whose only startup work is initializing the injected native logger, while
 * shutdown does nothing. A separate static helper chooses the native logger implementation class
 * from the current operating system. It offers the Mac logger on Macintosh and nothing anywhere
 * else.
 */
package com.renrilin.service.nativelogger;

import com.renrilin.os.INativeLogger;
import com.renrilin.os.mac.MacNativeLogger;
import com.renrilin.service.IPlatformService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.util.concurrent.AbstractIdleService;

import java.util.Optional;

import javax.inject.Inject;

public class NativeLoggerService extends AbstractIdleService implements IPlatformService {
    private final INativeLogger logger;

    @Inject
    public NativeLoggerService(final INativeLogger logger) {
        this.logger = logger;
    }

    @Override
    protected void startUp() throws Exception {
        // Runs once when the service starts. Under AbstractIdleService, an exception thrown here
        // puts the service into the failed state.
        logger.initializeLogger();
    }

    @Override
    protected void shutDown() throws Exception {
        // Nothing to do
    }

    /**
     * Returns the platform specific native logger class for the current platform, if any.
     */
    public static Optional<Class<? extends INativeLogger>> getNativeLoggerClass() {
        Os os = SystemProperties.getOs();
        if (os == Os.Macintosh) {
            return Optional.<Class<? extends INativeLogger>> of(MacNativeLogger.class);
        }
        // Any OS other than Macintosh yields empty, so callers must handle the absent case.
        return Optional.empty();
    }
}
