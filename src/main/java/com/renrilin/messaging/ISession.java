package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.PeerEntity;
import com.google.common.net.HostAndPort;

import java.util.Optional;

/**
 * A messaging session: to a remote peer over a network channel, or to a UI client. Inbound messages go to the
 * receiver registered for their type; the session also keeps what the handshake learned about the other end.
 */
public interface ISession extends IMessageSession {

    /**
     * The session a message arrived on (or is bound to), or null.
     */
    static ISession from(IMessage message) {
        return message.getSession();
    }

    long getSessionId();

    long getRemoteSessionId();

    void setRemoteSessionId(long remoteSessionId);

    /**
     * The peer at the other end, or null for a UI session.
     */
    RemotePeer getRemotePeer();

    INetworkChannel getNetworkChannel();

    Location getLocalLocation();

    Location getRemoteLocation();

    String getAppCode();

    void setAppCode(String appCode);

    /**
     * Marks that the other end is ending the session on purpose, so its end is not treated as a failure.
     */
    void setDisconnectNormally(boolean disconnectNormally);

    /**
     * The type of message this session takes when messages are sent to sessions by type, or null.
     */
    Class<?> getMessageTypeKey();

    long getStartedTime();

    boolean isClosed();

    /**
     * Whether the session was made by a direct connect to an address rather than to a known peer.
     */
    boolean isDirect();

    void close();

    void close(String reason);

    void close(String reason, Throwable error);

    void sendMessage(IMessage message) throws MessageException;

    /**
     * Sends a request under a new request id. Its response goes to the given receiver, or, when that is null, to
     * the receiver registered for its type; either way it carries the given context.
     */
    void sendRequest(IRequestMessage request, IMessageReceiver receiver, Object context) throws MessageException;

    /**
     * Registers the receiver of the messages of a type, its subtypes and implementations.
     */
    void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType);

    /**
     * Remembers the last request sent on the session.
     */
    void setRequestMessage(IMessage message);

    Boolean isAuthorized();

    void setAuthorized(boolean authorized);

    Boolean isLoggedIn();

    void setLoggedIn(boolean loggedIn);

    boolean isBlacklisted();

    void setBlacklisted(boolean blacklisted);

    /**
     * Whether the version handshake accepted the session; empty until it has run.
     */
    Optional<Boolean> isValid();

    void setValid(boolean valid);

    Optional<Long> getRemoteVersion();

    void setRemoteVersion(long remoteVersion);

    Optional<Long> getLastConnected(long guid);

    void setLastConnected(long guid, long time);

    PeerEntity getRemoteIdentity();

    void setRemoteIdentity(PeerEntity remoteIdentity);

    Snapshot getSnapshot();

    /**
     * The connection details of a session at one moment.
     */
    final class Snapshot {

        private final HostAndPort remoteHostAndPort;
        private final Boolean acceptor;

        public Snapshot(HostAndPort remoteHostAndPort, Boolean acceptor) {
            this.remoteHostAndPort = remoteHostAndPort;
            this.acceptor = acceptor;
        }

        public Optional<HostAndPort> getRemoteHostAndPort() {
            return Optional.ofNullable(remoteHostAndPort);
        }

        public Optional<Boolean> isAcceptor() {
            return Optional.ofNullable(acceptor);
        }

        /**
         * Empty: the stand-in's channels are plain sockets.
         */
        public Optional<INetworkChannel.SslSnapshot> getSslSnapshot() {
            return Optional.empty();
        }
    }
}
