/*
 * Runs the identifier handshake for the client side of a peer session. sessionStartUp registers a
 * receiver for legacy identifier messages and one for the protobuf IdentifierMessage and
 * IdentifierResponseMessage types. Each receiver unpacks its message, records the remote session
 * id on the session and then calls the agent. An identifier message goes through identify, which
 * either binds a direct connection to an existing peer or creates a new RemotePeer. A response
 * either disconnects a duplicate peer or marks the peer connected. Both paths end in connected,
 * which publishes an IdentEvent and then reports the session as authenticated to the PeerLayer.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.event.IdentEvent;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;

public final class ClientIdentifierAgent implements IPeerAgent {

	private static final Logger log = LoggerFactory.getLogger(ClientIdentifierAgent.class);
	/**
	 * Supplies our own guid, the peer group, the advertised location, and receives the published
	 * events and authentication calls.
	 */
	private final PeerLayer layer;

	public ClientIdentifierAgent(PeerLayer layer) {
		this.layer = layer;
	}

	// ----------------------------------------------------------------------
	// IPeerAgent Methods
	// ----------------------------------------------------------------------

	@Override
	public void sessionStartUp(ISession session) throws AgentStartUpException {
		try {
			// Legacy messages of type IIdentifierMessage go to LegacyMessageReceiver; a single
			// ProtoMessageReceiver proxy is registered for both protobuf handshake types.
			MessageReceiverProxy legacyReceiver = new MessageReceiverProxy(new LegacyMessageReceiver(this));
			session.setMessageReceiver(legacyReceiver, IIdentifierMessage.class);
			MessageReceiverProxy protoReceiver = new MessageReceiverProxy(new ProtoMessageReceiver(this));
			session.setMessageReceiver(protoReceiver, HandshakeMessage.IdentifierMessage.class);
			session.setMessageReceiver(protoReceiver, HandshakeMessage.IdentifierResponseMessage.class);
		} catch (Throwable t) {
			throw new AgentStartUpException("ClientIdentifierAgent unable receive Peer messages!", t);
		}
	}

	public void sessionTearDown(ISession session) {
		log.trace("ClientIdentifierAgent: sessionTearDown() received");
	}

	// ----------------------------------------------------------------------
	// Handler Methods
	// ----------------------------------------------------------------------

	private void handleIdentifierMessage(ISession session, PeerLocation location, PeerLocation targetLocation) {
		try {
			// The checked InvalidConnectStateException is rethrown unchecked, so the receiver
			// methods need not declare it.
			identify(session, location, targetLocation);
		} catch (InvalidConnectStateException icse) {
			throw new IllegalStateException(icse);
		}
	}

	private void handleIdentifierResponseMessage2(ISession session, RemotePeer remote, Location reflectorAddress,
		boolean isDuplicate) {

		if (isDuplicate) {
			log.warn(
				"DUPID:: Possible duplicate session detected. remote guid={}, old session={}, remoteSessionId={}. Delay retry for 5 minutes. Disconnect.",
				remote != null ? remote.getGuid() : "NA", session != null ? session.getSessionId() : "NA",
				session != null ? session.getRemoteSessionId() : "NA");
			// With no remote peer only the warning is logged; nothing is disconnected or
			// rescheduled.
			if (remote != null) {
				remote.disconnect();
				remote.setDuplicateRetry(); // Schedule retry for 5 minutes
			}
		} else {
			// A non-duplicate response completes the connection without passing any response
			// message.
			connected(remote, null);
		}
	}

	// ----------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------
	private void identify(ISession session, PeerLocation location, PeerLocation targetLocation)
		throws InvalidConnectStateException {
		// A null location can come from a protobuf message with no location, or from one whose
		// conversion failed; either way the session is closed.
		if (location == null) {
			log.warn(
				"ClientIdentifierAgent: NULL location, closing session - location={}, session={}, targetLocation={}",
				location, session, targetLocation);
			session.close();
			return;
		}

		RemotePeer remote = session.getRemotePeer();
		// Direct path: the session's peer is replaced by the one the peer group holds under the
		// target's guid, so targetLocation must be present here.
		if (remote != null && remote.isDirect()) {
			// we are trying to make a direct connection but were only given an IP/port, not guid.
			// Just bind the session to the existing remote peer as long as it's remote status is connecting (not authenticated).
			long guid = targetLocation.getPeerId();
			remote = layer.getPeerGroup().getPeer(guid);

			// Sanity check the remote status.
			if (remote.isDirect()) {
				if (!remote.isConnecting()) {
					throw new IllegalStateException(
						"ClientIdentifierAgent: identify (direct) expected to find remote peer in connecting state: "
							+ remote);
				}
			} else {
				// Existing peer must be direct to make sense here.
				throw new IllegalStateException(
					"ClientIdentifierAgent: identify (direct) expected existing direct remote peer: " + remote);
			}

			// No response message is sent back for a direct connection.
			connected(remote, null);
			return;
		}

		long guid = location.getPeerId();
		// A peer announcing our own guid is rejected, which stops a node from connecting to
		// itself.
		if (guid == layer.getGuid())
		{
			log.info("ClientIdentifierAgent: Cannot connect to ourself, closing session - remote location={}, session={}",
				location, session);
			session.close();
			return;
		}

		// A missing target location skips this check. A present one must name us: with our guid 7
		// and a target peer id of 9, the session is closed.
		if (null != targetLocation) {
			if (layer.getGuid() != targetLocation.getPeerId()) {
				log.info("ClientIdentifierAgent: RemotePeer's target location is not us, closing session - remote location={}, session={}",
					location, session);
				session.close();
				return;
			}
		}

		remote = new RemotePeer(layer, location);
		// Binds the new peer to this session before connected, which reads remote.getSession().
		remote.onSessionConnecting(session);

		// Respond to IdentifierMessage with Connected event.
		IdentifierResponseMessage2 response = new IdentifierResponseMessage2(layer.getAdvertisedLocation());
		connected(remote, response);
	}

	private void connected(RemotePeer remote, IMessage authResponseMsg) {
		try {
			// notify we can receive events
			layer.publish(new IdentEvent(this.layer, remote));
			layer.peerAuthenticated(remote.getSession(), authResponseMsg);
		} catch (InvalidConnectStateException icse) {
			// Did something else make this peer futile?
			log.warn("ClientIdentifierAgent:  connected()- Invalid connect state, skipping connect " + icse);
		} catch (PeerException | MessageException ex) {
			log.warn("ClientIdentifierAgent: connected() - Error marking the session as authorized. {}",
				remote.getSession(), ex);
		}
	}

	public class LegacyMessageReceiver {

		private ClientIdentifierAgent agent;

		public LegacyMessageReceiver(ClientIdentifierAgent agent) {
			this.agent = agent;
		}

		public void receiveMessage(IdentifierMessage2 message) {
			// The session is taken from the message itself, and its remote session id is set
			// before the handler runs.
			ISession session = ISession.from(message);
			PeerLocation location = message.getLocation();
			PeerLocation targetLocation = message.getTargetLocation();
			session.setRemoteSessionId(message.getRemoteSessionId());
			agent.handleIdentifierMessage(session, location, targetLocation);
		}

		public void receiveMessage(IdentifierResponseMessage2 message) {
			RemotePeer remote = message.getRemotePeer();
			ISession session = ISession.from(message);
			Location reflector = message.getReflectorAddress();
			boolean isDup = message.isDuplicate();
			session.setRemoteSessionId(message.getRemoteSessionId());
			agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
		}
	}

	public class ProtoMessageReceiver {

		private ClientIdentifierAgent agent;

		public ProtoMessageReceiver(ClientIdentifierAgent agent) {
			this.agent = agent;
		}

		public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.IdentifierMessage message) {
			ISession session = ISession.from(wrapper);
			PeerLocation location = null;
			PeerLocation targetLocation = null;
			try {
				// Each location becomes a SecurePeerLocation when the proto has a transport public
				// key or the requestable flag, and a plain PeerLocation otherwise.
				if (message.hasLocation()) {
					PeerLocation loc;
					CoreStructure.PeerLocation locProto = message.getLocation();
					if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
						loc = new SecurePeerLocation();
					} else {
						loc = new PeerLocation();
					}
					loc.fromProtobuf(locProto);
					location = loc;
				}
				if (message.hasTargetLocation()) {
					PeerLocation loc;
					CoreStructure.PeerLocation locProto = message.getTargetLocation();
					if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
						loc = new SecurePeerLocation();
					} else {
						loc = new PeerLocation();
					}
					loc.fromProtobuf(locProto);
					targetLocation = loc;
				}
			} catch (Exception e) {
				log.error("Failed to convert IdentifierMessage proto:", e);
			}
			session.setRemoteSessionId(message.getSessionId());
			agent.handleIdentifierMessage(session, location, targetLocation);
		}

		public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.IdentifierResponseMessage message) {
			// Unlike the identifier path, any exception here, including one thrown while handling
			// the response, is caught and logged.
			try {
				ISession session = ISession.from(wrapper);
				// The remote peer comes from the session, not from the message as in the legacy
				// path.
				RemotePeer remote = session.getRemotePeer();
				Location reflector = null;
				boolean isDup = message.getIsDuplicate();
				if (message.hasReflectorAddress()) {
					reflector = new Location();
					reflector.fromProtobuf(message.getReflectorAddress());
				}
				session.setRemoteSessionId(message.getSessionId());
				agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
			} catch (Exception e) {
				log.error("Failed to convert IdentifierMessage proto:", e);
			}
		}
	}
}
