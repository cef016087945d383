/*
 * A Guice singleton that configures the base peer layer factory for clients. It uses no-op
 * telemeters for message handling, sending and connections, and the ClientIdentifierAgentFactory
 * for identification. It supplies no peer-authenticated callback.
 */
package com.renrilin.messaging.peer;

import com.renrilin.core.telemetry.MessagingConnectionTelemeter;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.messaging.telemetry.MessageSendingTelemeter;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

@Singleton
public class ClientPeerLayerFactory extends AbstractPeerLayerFactory {

	@Inject
	public ClientPeerLayerFactory(ICode42CryptoFallback cryptoFallback, ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
		// The crypto fallback and the proxy auto-config evaluator come from injection and pass
		// straight through, while telemetry is switched off with no-op instances.
		super(
			MessageHandlingTelemeter.noOpTelemeter(),
			MessageSendingTelemeter.noOpTelemeter(),
			MessagingConnectionTelemeter.noOpTelemeter(),
			cryptoFallback,
			proxyAutoConfigEvaluator
		);
	}

	protected IdentifierAgentFactory identifierAgentFactory() {
		return new ClientIdentifierAgentFactory();
	}

	protected Optional<IPeerAuthenticatedCallback> peerAuthenticatedCallback() {
		return Optional.empty();
	}
}
