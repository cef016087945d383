package com.renrilin.service;

/**
 * Base of all services in the client (UI or Background), even though this
 * component's "authorization" has been determined by what's being passed to
 * ClientService there can be other deeper/more specific authorization such
 * as for a particular service that restricts what is available based on a
 * particular users authentication credentials.
 */
public interface IAuthorizedService extends IClientService {
}
