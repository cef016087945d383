/*
 * Exposes the static Authorizer operations as default interface methods; each one forwards its
 * arguments, and any result, to the Authorizer static method of the same name.
 */
package com.ixlatra.service.peer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

public interface AuthorizerService {

    default boolean isAutoRegister() {
        return Authorizer.isAutoRegister();
    }

    default void autoRegister() {
        Authorizer.autoRegister();
    }

    default CompletableFuture<Void> runAsync(Runnable run) {
        return Authorizer.runAsync(run);
    }

    default void run(Runnable run) throws InterruptedException, TimeoutException {
        Authorizer.run(run);
    }

    default void reauthorize() {
        Authorizer.reauthorize();
    }

    /**
     * The flag is passed through as is, so its meaning comes only from Authorizer.getLatch.
     */
    default CountDownLatch getLatch(boolean waitForInProgress) {
        return Authorizer.getLatch(waitForInProgress);
    }
}
