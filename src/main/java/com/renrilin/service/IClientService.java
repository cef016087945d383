package com.renrilin.service;

import com.google.common.util.concurrent.Service;

/**
 * Base of all services in the client along with ClientService and the new
 * functionality that is mounted in code42 runtime, and code42 agents and
 * any other agent mounting requires an explicit registration of which
 * services they require and what authorization they're registered. A
 * service will be authorized based on how it's registered.
 */
public interface IClientService extends Service {
}
