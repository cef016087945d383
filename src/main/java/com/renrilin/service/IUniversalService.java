/*
 * Client service with a no-op deauthorize default.
 */
package com.renrilin.service;

/**
 * Universals are meant to have all their internals globally (static or normally
 * via Service.get() etc). They are designed to have as few dependencies as
 * possible but this is an API and doesn't enforce implementation.
 */
public interface IUniversalService extends IClientService {
    /**
     * A class implementing both this and IPlatformService must override deauthorize itself, since
     * Java rejects two unrelated default methods with the same signature.
     */
    default void deauthorize() {
    }
}
