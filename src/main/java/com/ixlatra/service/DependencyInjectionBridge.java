package com.ixlatra.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives classes that are not created through dependency injection a way to obtain dependencies through a global,
 * replaceable {@link ServiceLocator}.
 * <p>
 * The global instance starts with a default locator that refuses every lookup. It can only be changed by
 * {@link #initGlobalInstance(ServiceLocator) initGlobalInstance} and {@link #teardownGlobalInstance()
 * teardownGlobalInstance}.
 */
public class DependencyInjectionBridge {
    private final static Logger log = LoggerFactory.getLogger(DependencyInjectionBridge.class);

    private static final DependencyInjectionBridge SELF;
    /**
     * This instance's identity marks the uninitialized state for the compareAndSet in
     * initGlobalInstance.
     */
    private static final ServiceLocator DEFAULT_SERVICE_LOCATOR = new ServiceLocator() {
        @Override
        public <T> T getInstance(Class<T> type) {
            throw new IllegalStateException(
                    "The injection bridge has not yet been initialized, mocked, or otherwise overridden.");
        }
    };

    static {
        SELF = new DependencyInjectionBridge(DEFAULT_SERVICE_LOCATOR);
    }

    private final AtomicReference<ServiceLocator> atomicDelegateServiceLocator;

    private DependencyInjectionBridge(ServiceLocator delegateServiceLocator) {
        this.atomicDelegateServiceLocator = new AtomicReference<>(delegateServiceLocator);
    }

    /**
     * Initializes the global instance - should only be called once.
     *
     * @param serviceLocator The locator to use.
     *
     * @throws IllegalStateException thrown if the global instance has already been initialized.
     */
    static void initGlobalInstance (ServiceLocator serviceLocator) {
        // Succeeds only while the default locator is installed, compared by identity, so a second
        // call fails until teardown restores the default. A null locator is accepted and makes
        // later lookups throw NullPointerException.
        if (!SELF.atomicDelegateServiceLocator.compareAndSet(DEFAULT_SERVICE_LOCATOR, serviceLocator)) {
            throw new IllegalStateException(
                    "Detected multiple attempts to initialize the global injection bridge!");
        }

        log.info("Global dependency injection bridge initialized.");
    }

    /**
     * Tears down the bridge, returning it to the default, uninitialized locator.
     */
    static void teardownGlobalInstance () {
        log.warn("Tearing down global dependency injection bridge.");
        // Runs unconditionally, so it also works when the bridge was never initialized, and
        // initGlobalInstance may succeed again afterwards.
        SELF.atomicDelegateServiceLocator.set(DEFAULT_SERVICE_LOCATOR);
    }

    /**
     * @param type The type of the dependency to retrieve.
     *
     * @return Returns an instance of {@code type}.
     *
     * @throws IllegalStateException
     *              An exception thrown indicating that the global instance was not properly initialized.
     */
    public static <T> T getDependency(Class<T> type) {
        // Reads the current locator once, so a lookup racing with teardown may still use the old
        // one.
        return SELF.atomicDelegateServiceLocator.get().getInstance(type);
    }

    /**
     * Looks up instances by type.
     */
    @FunctionalInterface
    public interface ServiceLocator {
        /**
         * @see DependencyInjectionBridge#getDependency(Class)
         */
        <T> T getInstance (Class<T> type);
    }
}
