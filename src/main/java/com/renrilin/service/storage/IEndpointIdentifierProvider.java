package com.renrilin.service.storage;

import java.util.Optional;

/**
 * A stable identifier of this machine, that the local storage key is derived from.
 */
public interface IEndpointIdentifierProvider {

    Optional<String> getEndpointIdentifier();
}
