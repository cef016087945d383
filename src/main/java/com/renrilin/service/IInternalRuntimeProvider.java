/*
 * Supplies a client runtime together with facts about it: the runtime comes back as an Optional
 * that is empty while the provider is not ready, so callers must handle absence, and
 * isAuthorizedRuntime says whether that runtime is limited to messages between authority servers.
 * The provider also contributes a set of engine diagnostic responders.
 */
package com.renrilin.service;

import com.renrilin.engine.v3.IEngineDiagResponder;

import java.util.Optional;
import java.util.Set;

public interface IInternalRuntimeProvider {

    /**
     * returns the client runtime provided by this provider. If this provider is marked not-ready, then this will
     * return empty. If this provider is ready, then this will return back it's client runtime. Only if there is a
     * tested issue with the provided runtime's usefulness, should it return empty.
     * @return ClientRuntime instance provided by this provider
     */
    Optional<IClientRuntime> getClientRuntime();

    /**
     * Indicates whether or not the runtime provided is authorized for internal server to server messages. This runtime
     * will only send and receive messages to other authority servers.
     * @return an indication of whether or not this runtime supports SS calls
     */
    boolean isAuthorizedRuntime();

    Set<IEngineDiagResponder> getDiagnosticResponders();
}
