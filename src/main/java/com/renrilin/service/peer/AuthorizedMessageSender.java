package com.renrilin.service.peer;

import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.Stopwatch;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.protobuf.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This message sender will attempt to authorize peers before sending messages and handles peer connections internally.
 * Since message sending is blocking, it is important to make sure that no peer locks are held when attempting to send
 * messages, otherwise deadlocks can occur.
 * 
 */
public class AuthorizedMessageSender implements IMessenger {
    private static final Logger log = LoggerFactory.getLogger(AuthorizedMessageSender.class);
    /**
     * 30000 ms, i.e. 30 s. This is the whole budget for one authorize call, covering both the lock
     * wait and the auth wait.
     */
    private static final long AUTH_TIMEOUT = 30000L;
    private final IMessenger messenger;
    private IPeerLayer peerLayer; /* set after construction via setPeerLayer */
    private final PeerNetwork peerNetwork;
    // Only allow one thread at a time to attempt to authorize since we don't know which threads may be holding locks on
    // peers trying to send us messages that we would need to respond to during the authorization process.
    private final ReentrantLock authLock = new ReentrantLock();
    /**
     * Each condition is created from authLock and exists only while a thread waits in waitForAuth.
     * The map itself is guarded by its own monitor, not by authLock.
     */
    private Map<RemotePeer, Condition> peerConditions = new HashMap<>();

    public AuthorizedMessageSender(IMessenger messenger, PeerNetwork peerNetwork) {
        this.messenger = messenger;
        this.peerNetwork = peerNetwork;
    }

    /**
     * Falls back to the destination guid mapped to the node. Unlike DefaultMessenger there is no
     * split-authority fallback. Returns null when neither lookup finds a peer.
     */
    private RemotePeer getRemotePeer(ComputerGuid peerGuid) {
        RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerGuid);
        if (peer == null) {
            // Maybe the peer is disconnected and it is now a source/target destination
            DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
            if (destinationGuid != null) {
                // Primitive is important so long doesn't get boxed to Long
                peer = peerLayer.getPeerGroup().getPeer(destinationGuid.asPrimitive());
            }
        }
        return peer;
    }

    public void setPeerLayer(IPeerLayer peerLayer) {
        this.peerLayer = peerLayer;
    }

    @Override
    public boolean send(ComputerGuid peerGuid, Message message) throws PeerException {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        RemotePeer peer = getRemotePeer(peerGuid);
        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }
        // The delegate receives the original guid, not the resolved peer, so its own lookup
        // decides where the message actually goes.
        if (authorize(peer, AUTH_TIMEOUT)) {
            return messenger.send(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return false;
        }
    }

    @Override
    public boolean sendDiscardable(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        RemotePeer peer = getRemotePeer(peerGuid);
        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }

        // A discardable message still blocks for up to AUTH_TIMEOUT while authorization completes.
        if (authorize(peer, AUTH_TIMEOUT)) {
            return messenger.sendDiscardable(peerGuid, message);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return false;
        }
    }

    @Override
    public boolean safeSend(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        RemotePeer peer = getRemotePeer(peerGuid);
        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return false;
        }

        // send repeats the peer lookup. This wrapper only turns a PeerException into a logged
        // false.
        try {
            return send(peerGuid, message);
        } catch (PeerException e) {
            log.warn("Unable to send message to {}", peerGuid, e);
            return false;
        }
    }

    @Override
    public int broadcast(Collection<ComputerGuid> peerGuids, Message message) {
        int sent = 0;
        // A failure on one guid is logged and does not stop the remaining sends.
        for (ComputerGuid guid : peerGuids) {
            try {
                send(guid, message);
                sent++;
            } catch (PeerException e) {
                log.warn("Unable to send message to {}", guid, e);
            }
        }
        return sent;
    }

    @Override
    public <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType) {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        RemotePeer peer = getRemotePeer(peerGuid);
        if (peer == null) {
            log.warn("Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return null;
        }
        // Returns null both for an unknown peer and for a failed authorization.
        if (authorize(peer, AUTH_TIMEOUT)) {
            return messenger.sendRequest(peerGuid, message, respType);
        } else {
            log.warn("Unable to send message {}, unable to authorize with peer {}", message.getClass().getName(), peer);
            return null;
        }
    }

    /**
     * Ensures that the peer object provided is authorized and ready to communicate. This method will attempt to wait for
     * a maximum of timeoutMillis for the peer to become authorized.
     */
    private boolean authorize(final RemotePeer peer, final long timeoutMillis) {
        // Peers that don't claim to be servers skip authorization entirely and are sent to
        // immediately.
        if (!peer.isClaimedServer()) {
            log.info("Peer is not a server, continue without authorization. {}", peer);
            return true;
        }
        // We are probably waiting for authorization, so make sure that time spent waiting for the authLock
        // counts against timeoutMillis
        Stopwatch sp = new Stopwatch();

        // TODO: This logic is blocking messenger threads during auth handling, instead of blocking
        // session operations for the single peer we are trying to communicate with.
        boolean acquired = false;
        // Stays false on every early return and on interruption, which routes those paths to the
        // timeout result below.
        boolean authComplete = false;
        try {
            // Don't get stuck sending just because this peer is waiting for auth from another peer
            acquired = authLock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
            if (!acquired) {
                log.info("Unable to acquire authorize lock for peer {}", peer);
                return false;
            }

            // Someone else already authorized the peer while we were waiting at the lock.
            if (isAuthorized(peer)) {
                log.trace("Peer is authorized. {}", peer);
                return true;
            }

            // A disconnected peer is force-connected first so that an auth event can arrive. A
            // failed forced connect fails authorization without waiting.
            if (peer.isDisconnected()) {
                log.debug("Peer is disconnected, force connect. {}", peer);
                try {
                    peer.connectForced();
                } catch (InvalidConnectStateException e) {
                    log.info("Unable to force connect to peer {}", peer, e);
                    return false;
                }
            }

            log.debug("Waiting for peer to authorize, {}", peer);
            // The remaining budget excludes time already spent at the lock. For example, 30000 ms
            // minus 12000 ms spent locking leaves 18000 ms. If the remainder is zero or negative,
            // waitForAuth returns false at once.
            authComplete = waitForAuth(peer, timeoutMillis - sp.getElapsed());
        } catch (InterruptedException e) {
            log.info("Interrupted while waiting for auth of peer {}", peer);
        } finally {
            // Unlock only after a successful tryLock, because unlocking a ReentrantLock the thread
            // doesn't hold throws IllegalMonitorStateException.
            if (acquired) {
                authLock.unlock();
            }
        }

        // A signal only means a ready or disconnect event arrived. Authorization is therefore
        // checked again, and a disconnect wakes waiters but fails this check.
        if (authComplete) {
            final boolean isAuthorized = isAuthorized(peer);
            log.debug("After waiting for peer to authorize, authorized={},{}", isAuthorized, peer);
            return isAuthorized;
        }
        // Also reached after an interrupt, which is logged with the same timeout message.
        log.info("Timed out after {}ms while waiting for auth of peer {}", sp.getElapsed(), peer);
        return false;
    }

    /**
     * Authorized means connected with a session that is logged in or authorized. A missing session
     * counts as unauthorized.
     */
    private boolean isAuthorized(RemotePeer peer) {
        ISession session = peer.getSession();
        if (session != null && peer.isConnected()) {
            boolean loggedIn = session.isLoggedIn();
            boolean authorized = session.isAuthorized();
            return loggedIn || authorized;
        }

        return false;
    }

    /**
     * Must be called with authLock held, since Condition.await requires the lock its condition
     * came from. await releases authLock while waiting, which lets notifyWaitingThreads acquire
     * it.
     */
    private boolean waitForAuth(final RemotePeer peer, final long timeoutMs) {
        Stopwatch sp = new Stopwatch();

        Condition peerCondition = null;
        boolean authComplete;
        synchronized (peerConditions) {
            // Since we are waiting for a response from a remote peer we need a condition for each peer we are waiting
            // for.
            peerCondition = peerConditions.get(peer);
            if (peerCondition == null) {
                peerCondition = authLock.newCondition();
                peerConditions.put(peer, peerCondition);
            }
            authComplete = false;
        }

        try {
            // There is a race condition with wait/notify so we need to loop the known condition and use elapsed time to
            // ensure we only wait for auth for the max amount of timeoutMillis.
            while (!authComplete && sp.getElapsed() < timeoutMs) {
                // True is returned when the condition is signaled
                authComplete = peerCondition.await(timeoutMs - sp.getElapsed(), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.info("Interrupted while waiting for auth of peer {}", peer);
        }
        synchronized (peerConditions) {
            // Removed once no other thread still waits on it. Later events for this peer then find
            // no condition until some thread waits again.
            if (!authLock.hasWaiters(peerCondition)) {
                peerConditions.remove(peer);
            }
        }
        return authComplete;
    }

    /**
     * Ready and disconnect events both wake waiters. Exceptions are caught and logged here rather
     * than thrown to the event bus.
     */
    @Subscribe
    public void onPeerReady(PeerReadyEvent authEvent) {
        try {
            notifyWaitingThreads(authEvent.getPeer());
        } catch (Exception e) {
            log.warn("Failed to handle peer ready event={}", authEvent, e);
        }
    }

    @Subscribe
    public void onPeerDisconnected(PeerDisconnectedEvent disconnectEvent) {
        try {
            notifyWaitingThreads(disconnectEvent.getDisconnectedPeer());
        } catch (Exception e) {
            log.warn("Failed to handle peer disconnect event={}", disconnectEvent, e);
        }
    }

    /**
     * authLock must be held for signalAll. Lock order is authLock, then the peerConditions
     * monitor, the same order as the waiting path. Keep that order to avoid deadlock.
     */
    private void notifyWaitingThreads(RemotePeer peer) {
        // Notify all threads waiting for an auth event for the peer object that is sent in the auth event
        authLock.lock();
        try {
            synchronized (peerConditions) {
                Condition peerCondition = peerConditions.get(peer);
                if (peerCondition != null) {
                    // This can cause multiple threads to leave the waitForAuth method.
                    // That is ok because they will go through the authorization method again and each thread will
                    // check itself to determine if authorization is successful. Since authorization can handle
                    // multiple threads calling it at the same time then this doesn't cause any bad behavior
                    peerCondition.signalAll();
                } else {
                    log.trace("No threads waiting for auth event for peer {}", peer);
                }
            }
        } finally {
            authLock.unlock();
        }
    }
}
