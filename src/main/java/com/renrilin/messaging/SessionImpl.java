package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.messaging.telemetry.MessageSendingTelemeter;
import com.google.common.net.HostAndPort;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session over one network channel. Outbound messages are bound to the session and written to the channel.
 * Inbound messages ({@link #receiveMessage(IMessage)}) go, in arrival order and on the session's own thread, to
 * the receiver registered for their type; a response to a request sent with its own receiver goes straight to
 * that receiver, so a handler may block on a request without stopping its response.
 */
public class SessionImpl implements ISession {

    private static final Logger log = LoggerFactory.getLogger(SessionImpl.class);

    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(System.currentTimeMillis());
    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(1);

    private final long sessionId = NEXT_SESSION_ID.incrementAndGet();
    private final long startedTime = System.currentTimeMillis();
    private final INetworkChannel networkChannel;
    private final RemotePeer remotePeer;
    private final Map<Class<?>, IMessageReceiver> receivers = new ConcurrentHashMap<>();
    private final Map<Long, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final Map<Long, Long> lastConnected = new ConcurrentHashMap<>();
    private ExecutorService dispatcher;

    private volatile boolean closed;
    private volatile long remoteSessionId;
    private Class<?> messageTypeKey;
    private volatile String appCode;
    private volatile boolean disconnectNormally;
    private volatile IMessage requestMessage;
    // False until told otherwise: the plan network's storage check and the authorized sender read both unboxed.
    private volatile Boolean authorized = false;
    private volatile Boolean loggedIn = false;
    private volatile boolean blacklisted;
    private volatile Boolean valid;
    private volatile Long remoteVersion;
    private volatile PeerEntity remoteIdentity;

    protected SessionImpl(Builder builder) {
        this.networkChannel = builder.networkChannel;
        this.remotePeer = builder.remotePeer;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public long getRemoteSessionId() {
        return remoteSessionId;
    }

    @Override
    public void setRemoteSessionId(long remoteSessionId) {
        this.remoteSessionId = remoteSessionId;
    }

    @Override
    public RemotePeer getRemotePeer() {
        return remotePeer;
    }

    @Override
    public INetworkChannel getNetworkChannel() {
        return networkChannel;
    }

    @Override
    public Location getLocalLocation() {
        return networkChannel instanceof NioNetworkChannel nio ? nio.getLocalLocation() : null;
    }

    @Override
    public Location getRemoteLocation() {
        return networkChannel instanceof NioNetworkChannel nio ? nio.getRemoteLocation() : null;
    }

    @Override
    public String getAppCode() {
        return appCode;
    }

    @Override
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    @Override
    public void setDisconnectNormally(boolean disconnectNormally) {
        this.disconnectNormally = disconnectNormally;
    }

    @Override
    public Class<?> getMessageTypeKey() {
        return messageTypeKey;
    }

    protected void setMessageTypeKey(Class<?> messageTypeKey) {
        this.messageTypeKey = messageTypeKey;
    }

    @Override
    public long getStartedTime() {
        return startedTime;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isDirect() {
        return remotePeer != null && remotePeer.isDirect();
    }

    @Override
    public void close() {
        close((String) null);
    }

    @Override
    public void close(String reason) {
        close(reason, null);
    }

    @Override
    public void close(String reason, Throwable error) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            if (dispatcher != null) {
                dispatcher.shutdown();
            }
        }
        if (error != null && !disconnectNormally) {
            log.info("Closing session {}, reason={}", this, reason, error);
        } else {
            log.debug("Closing session {}, reason={}", this, reason);
        }
        pendingRequests.clear();
        if (networkChannel != null) {
            networkChannel.close();
        }
        if (remotePeer != null) {
            remotePeer.onSessionClosed(this);
        }
    }

    @Override
    public void sendMessage(IMessage message) throws MessageException {
        if (closed) {
            throw new MessagingClosedException("Session is closed, unable to send " + message + " on " + this);
        }
        message.setSession(this);
        networkChannel.sendMessage(message);
    }

    @Override
    public void sendRequest(IRequestMessage request, IMessageReceiver receiver, Object context) throws MessageException {
        long requestId = NEXT_REQUEST_ID.getAndIncrement();
        request.setRequestId(requestId);
        pendingRequests.put(requestId, new PendingRequest(receiver, context));
        try {
            sendMessage(request);
        } catch (MessageException | RuntimeException e) {
            pendingRequests.remove(requestId);
            throw e;
        }
    }

    @Override
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {
        receivers.put(messageType, receiver);
    }

    @Override
    public void setRequestMessage(IMessage message) {
        this.requestMessage = message;
    }

    /**
     * Takes a message that arrived on the channel.
     */
    public void receiveMessage(IMessage message) {
        message.setSession(this);
        if (message instanceof IResponseMessage response) {
            PendingRequest pending = pendingRequests.remove(response.getRequestId());
            if (pending != null) {
                response.setContext(pending.context);
                if (pending.receiver != null) {
                    deliver(pending.receiver, message);
                    return;
                }
            }
        }
        synchronized (this) {
            if (closed) {
                return;
            }
            if (dispatcher == null) {
                dispatcher = Executors.newSingleThreadExecutor(Thread.ofVirtual().name("Session-" + sessionId).factory());
            }
            dispatcher.execute(() -> dispatch(message));
        }
    }

    private void dispatch(IMessage message) {
        Class<?> type = message instanceof ProtoWrapper wrapper ? wrapper.getMessage().getClass() : message.getClass();
        IMessageReceiver receiver = findReceiver(type);
        if (receiver == null) {
            log.debug("No receiver for {} on {}", type.getName(), this);
            return;
        }
        deliver(receiver, message);
    }

    /**
     * The receiver of the type itself, else of the nearest supertype or interface (breadth first).
     */
    private IMessageReceiver findReceiver(Class<?> type) {
        Deque<Class<?>> queue = new ArrayDeque<>();
        queue.add(type);
        while (!queue.isEmpty()) {
            Class<?> c = queue.poll();
            IMessageReceiver receiver = receivers.get(c);
            if (receiver != null) {
                return receiver;
            }
            if (c.getSuperclass() != null) {
                queue.add(c.getSuperclass());
            }
            queue.addAll(List.of(c.getInterfaces()));
        }
        return null;
    }

    private void deliver(IMessageReceiver receiver, IMessage message) {
        try {
            receiver.receiveMessage(message);
        } catch (RuntimeException e) {
            log.warn("Problem handling {} on {}", message, this, e);
        }
    }

    @Override
    public Boolean isAuthorized() {
        return authorized;
    }

    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    @Override
    public Boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public boolean isBlacklisted() {
        return blacklisted;
    }

    @Override
    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    @Override
    public Optional<Boolean> isValid() {
        return Optional.ofNullable(valid);
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public Optional<Long> getRemoteVersion() {
        return Optional.ofNullable(remoteVersion);
    }

    @Override
    public void setRemoteVersion(long remoteVersion) {
        this.remoteVersion = remoteVersion;
    }

    @Override
    public Optional<Long> getLastConnected(long guid) {
        return Optional.ofNullable(lastConnected.get(guid));
    }

    @Override
    public void setLastConnected(long guid, long time) {
        lastConnected.put(guid, time);
    }

    @Override
    public PeerEntity getRemoteIdentity() {
        return remoteIdentity;
    }

    @Override
    public void setRemoteIdentity(PeerEntity remoteIdentity) {
        this.remoteIdentity = remoteIdentity;
    }

    @Override
    public Snapshot getSnapshot() {
        Location remote = getRemoteLocation();
        HostAndPort hostAndPort = remote != null ? HostAndPort.fromParts(remote.getAddress(), remote.getPort()) : null;
        return new Snapshot(hostAndPort, remotePeer != null ? Boolean.FALSE : null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + sessionId + ", remote=" + getRemoteLocation() + ", peer="
                + (remotePeer != null ? remotePeer.getGuid() : "-") + ", closed=" + closed + ", lastRequest="
                + (requestMessage != null ? requestMessage.getClass().getSimpleName() : null) + "]";
    }

    private record PendingRequest(IMessageReceiver receiver, Object context) {
    }

    public static class Builder {

        private INetworkChannel networkChannel;
        private RemotePeer remotePeer;

        public Builder setNetworkChannel(INetworkChannel networkChannel) {
            this.networkChannel = networkChannel;
            return this;
        }

        public Builder setMessageSendingTelemeter(MessageSendingTelemeter telemeter) {
            return this;
        }

        public Builder setRemotePeer(RemotePeer remotePeer) {
            this.remotePeer = remotePeer;
            return this;
        }

        public SessionImpl build() {
            return new SessionImpl(this);
        }
    }
}
