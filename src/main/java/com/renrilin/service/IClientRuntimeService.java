/*
 * Universal service that also acts as a client runtime for ClientCmd commands.
 */
package com.renrilin.service;

public interface IClientRuntimeService extends IUniversalService, IClientRuntime {

}
