/*
 * Client service whose deauthorize hook does nothing unless an implementation overrides it.
 */
package com.renrilin.service;

public interface IPlatformService extends IClientService {
	default void deauthorize() {
    }
}
