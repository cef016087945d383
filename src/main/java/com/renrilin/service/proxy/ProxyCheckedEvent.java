package com.renrilin.service.proxy;

import com.ixlatra.service.event.IServiceEvent;

/**
 * Event to indicate the first run of proxy checking completed. Not every proxy checked will result in a changed proxy.
 *
 */
public class ProxyCheckedEvent implements IServiceEvent {
}
