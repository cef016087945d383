package com.renrilin.messaging.peer;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.event.ConnectedEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.network.ANetworkLayerConfig;
import com.renrilin.messaging.network.nio.ClientNioNetworkLayerFactory;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.messaging.proxy.IProxyConfig;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfigReader;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.common.net.HostAndPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This computer's end of the peer network: its location, its remote peers and the agents that take part in
 * their sessions.
 * <ol>
 * <li>When a connection to a peer opens, the identifier agent and the DMZ agents start on the session and this
 * layer sends the identify message (HandshakeMessage.IdentifierMessage: its own location, the location it meant
 * to reach, its session id).</li>
 * <li>When the identifier agent has the peer's answer it calls {@link #peerAuthenticated}: the regular agents
 * start, the peer counts as connected and listeners get a {@link JoinEvent}.</li>
 * <li>When the session ends the agents tear down and listeners get a {@link DisconnectedEvent}.</li>
 * </ol>
 * The client only dials out; it does not listen.
 */
public class PeerLayer implements IPeerLayer {

    private static final Logger log = LoggerFactory.getLogger(PeerLayer.class);

    /**
     * The port of a PAC answer that names none: the HTTP port, as the JDK takes for an HTTP proxy without one.
     */
    private static final int DEFAULT_PROXY_PORT = 80;

    private final PeerLocation location;
    private final ANetworkLayerConfig config;
    private final PeerGroup peerGroup;
    private final IPeerAgent identifierAgent;
    private final Optional<IPeerAuthenticatedCallback> authenticatedCallback;
    private final List<IPeerAgent> dmzAgents = new CopyOnWriteArrayList<>();
    private final List<IPeerAgent> regularAgents = new CopyOnWriteArrayList<>();
    private final List<ListenerRegistration> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final IProxyConfig proxyConfig;
    private final ProxyAutoConfigEvaluator proxyAutoConfigEvaluator;

    PeerLayer(PeerLocation location, ANetworkLayerConfig config, IdentifierAgentFactory identifierAgentFactory,
              Optional<IPeerAuthenticatedCallback> authenticatedCallback, ProxyAutoConfigEvaluator proxyAutoConfigEvaluator) {
        this.location = location;
        this.config = config;
        this.authenticatedCallback = authenticatedCallback;
        this.peerGroup = new PeerGroup(this);
        this.identifierAgent = identifierAgentFactory.create(this, null);
        this.proxyAutoConfigEvaluator = proxyAutoConfigEvaluator;
        this.proxyConfig = new IProxyConfig() {
            private volatile boolean enabled = config.getNetworkLayerOptions().useProxy;

            @Override
            public boolean isProxyEnabled() {
                return enabled;
            }

            @Override
            public void setProxyEnabled(boolean proxyEnabled) {
                this.enabled = proxyEnabled;
            }
        };
    }

    public long getGuid() {
        return location.getPeerId();
    }

    /**
     * The location this computer gives peers for itself.
     */
    public PeerLocation getAdvertisedLocation() {
        return location;
    }

    /**
     * The address the layer listens on: none, the client does not listen.
     */
    public String getListenAddress() {
        return null;
    }

    public int getPortForLoginMessage() {
        return location.getPort();
    }

    String getName() {
        return config.getNetworkLayerOptions().name;
    }

    @Override
    public PeerGroup getPeerGroup() {
        return peerGroup;
    }

    public IProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * The proxy to reach the location through while the proxy is on: the first answer of the cached PAC file for
     * it. Null to connect directly: the answer is DIRECT, there is none, or the proxy is off.
     */
    HostAndPort getProxy(PeerLocation location) {
        if (!proxyConfig.isProxyEnabled()) {
            return null;
        }
        return new ProxyAutoConfigReader(config.getNetworkLayerOptions().localPACFile, true, proxyAutoConfigEvaluator)
                .getProxies(location).stream().findFirst()
                .flatMap(ProxyAddressOrDirect::getProxy)
                .map(proxy -> proxy.withDefaultPort(DEFAULT_PROXY_PORT))
                .orElse(null);
    }

    ClientNioNetworkLayerFactory getConnectionFactory() {
        ClientNioNetworkLayerFactory factory = config.getNioNetworkLayerFactory();
        return factory != null ? factory : new ClientNioNetworkLayerFactory(config.getNetworkLayerOptions(), null);
    }

    void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Adds an agent that starts on a session once its peer is authenticated. One agent per class.
     */
    public void addRegularAgent(IPeerAgent agent) throws AgentExistsException {
        addAgent(regularAgents, agent);
        for (RemotePeer peer : peerGroup.getPeers()) {
            ISession session = peer.getSession();
            if (peer.isConnected() && session != null) {
                try {
                    agent.sessionStartUp(session);
                } catch (AgentStartUpException e) {
                    log.warn("Agent {} failed to start on {}", agent.getClass().getSimpleName(), session, e);
                }
            }
        }
    }

    /**
     * Adds an agent that starts on every session as soon as it opens, before the peer is authenticated.
     */
    public void addDMZAgent(IPeerAgent agent) throws AgentExistsException {
        addAgent(dmzAgents, agent);
    }

    private void addAgent(List<IPeerAgent> agents, IPeerAgent agent) throws AgentExistsException {
        synchronized (agents) {
            for (IPeerAgent existing : agents) {
                if (existing.getClass() == agent.getClass()) {
                    throw new AgentExistsException("Agent {} already exists on {}", agent.getClass().getName(), this);
                }
            }
            agents.add(agent);
        }
    }

    public void addEventListener(IListener listener, Class<? extends IEvent> eventType) {
        listeners.add(new ListenerRegistration(listener, eventType));
    }

    public void publish(PeerEvent event) {
        for (ListenerRegistration registration : listeners) {
            if (registration.eventType.isInstance(event)) {
                try {
                    registration.listener.handleEvent(event);
                } catch (RuntimeException e) {
                    log.warn("Problem handling {}", event, e);
                }
            }
        }
    }

    void sessionOpened(SessionImpl session, NioNetworkChannel channel, PeerLocation target) {
        RemotePeer remote = session.getRemotePeer();
        List<IPeerAgent> agents = new ArrayList<>();
        agents.add(identifierAgent);
        agents.addAll(dmzAgents);
        try {
            for (IPeerAgent agent : agents) {
                agent.sessionStartUp(session);
            }
        } catch (AgentStartUpException e) {
            log.warn("Unable to start session {}", session, e);
            session.close("agent start-up failed", e);
            return;
        }
        channel.start(session);
        publish(new ConnectedEvent(this, remote, session));
        HandshakeMessage.IdentifierMessage identify = HandshakeMessage.IdentifierMessage.newBuilder()
                .setLocation(location.toProtobuf())
                .setTargetLocation(target.toProtobuf())
                .setSessionId(session.getSessionId())
                .build();
        try {
            session.sendMessage(ProtoFactory.wrapMessage(identify));
        } catch (MessageException e) {
            log.info("Unable to identify to peer {}", remote.getGuid(), e);
            session.close("identify failed", e);
        }
    }

    /**
     * The identify handshake of the session succeeded: the regular agents start, the response (if any) is sent and
     * the peer counts as connected. An agent that fails to start closes the session.
     */
    public void peerAuthenticated(ISession session, IMessage authResponse) throws PeerException, MessageException {
        RemotePeer remote = session.getRemotePeer();
        if (remote == null || session.isClosed()) {
            throw new InvalidConnectStateException("Session {} is not open to a peer", session);
        }
        try {
            for (IPeerAgent agent : regularAgents) {
                agent.sessionStartUp(session);
            }
        } catch (AgentStartUpException e) {
            session.close("agent start-up failed", e);
            throw e;
        }
        if (authResponse != null) {
            session.sendMessage(authResponse);
        }
        remote.onAuthenticated();
        log.info("Connected to peer {} at {}", remote.getGuid(), session.getRemoteLocation());
        authenticatedCallback.ifPresent(callback -> callback.peerAuthenticated(remote));
        publish(new JoinEvent(this, remote, session));
    }

    void sessionClosed(RemotePeer remote, SessionImpl session, boolean wasConnected) {
        List<IPeerAgent> agents = new ArrayList<>();
        agents.add(identifierAgent);
        agents.addAll(dmzAgents);
        if (wasConnected) {
            agents.addAll(regularAgents);
        }
        for (IPeerAgent agent : agents) {
            try {
                agent.sessionTearDown(session);
            } catch (AgentTearDownException | RuntimeException e) {
                log.warn("Agent {} failed to tear down {}", agent.getClass().getSimpleName(), session, e);
            }
        }
        if (wasConnected) {
            log.info("Disconnected from peer {}", remote.getGuid());
            publish(new DisconnectedEvent(this, remote, session));
        }
    }

    @Override
    public boolean sendMessage(long guid, ProtoWrapper message) throws PeerException {
        RemotePeer peer = peerGroup.getPeer(guid);
        if (peer == null) {
            return false;
        }
        try {
            peer.sendMessage(message);
        } catch (PeerUnavailableException e) {
            if (message.isDiscardable()) {
                return false;
            }
            throw e;
        }
        return true;
    }

    @Override
    public boolean sendMessage(ComputerGuid guid, ProtoWrapper message) throws PeerException {
        return sendMessage(guid.asPrimitive(), message);
    }

    public void log() {
        log.info("{}: agents={} {}, {}", this, dmzAgents.size(), regularAgents.size(), peerGroup);
    }

    void close() {
        peerGroup.close();
        executor.shutdownNow();
    }

    @Override
    public String toString() {
        return "PeerLayer[" + getName() + ", " + location + "]";
    }

    private record ListenerRegistration(IListener listener, Class<? extends IEvent> eventType) {
    }
}
