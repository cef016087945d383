package com.renrilin.messaging.ui;

import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessagingClosedException;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tracks connected UI sessions. Every access to clientSessions synchronizes on the set itself.
 */
public class UIServer {

	private static final Logger log = LoggerFactory.getLogger(UIServer.class);

	// ----------------------------------------------------------------------
	// Members
	// ----------------------------------------------------------------------
	private final Set<ISession> clientSessions = new HashSet<ISession>();

	// ----------------------------------------------------------------------
	// Construction
	// ----------------------------------------------------------------------

	public UIServer() {
	}

	// ----------------------------------------------------------------------
	// Messaging Methods
	// ----------------------------------------------------------------------

	protected void inboundSessionCreated(ISession session) {
		// Register client messaging session to receive and send messages
		synchronized (this.clientSessions) {
			this.clientSessions.add(session);
		}
	}

	protected void sessionEnded(ISession session) {
		synchronized (this.clientSessions) {
			this.clientSessions.remove(session);
		}
	}

	/**
	 * Send a message to one particular session in O(N) time.
	 *
	 * @param sessionId
	 * @param msg
	 * @return true if the message was sent successfully.
	 */
	public boolean sendMessage(long sessionId, IMessage msg) {
		Set<ISession> sessions = null;

		synchronized (this.clientSessions) { // copy set to avoid locking
			// Sends happen on this snapshot outside the lock. Sessions added or removed meanwhile
			// are not reflected.
			sessions = new HashSet<ISession>(this.clientSessions);
		}

		for (ISession s : sessions) {
			// Linear scan; the first session with the id gets the message.
			if (s.getSessionId() == sessionId) {
				return sendMessage(s, msg);
			}
		}

		log.warn("Unable to send message, session not found. session=" + sessionId + ", message=" + msg);

		return false;
	}

	public boolean isSession() {
		synchronized (this.clientSessions) {
			if (!this.clientSessions.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public boolean isConnected(String appCode) {
		// A blank app code never matches any session.
		if (StringUtils.isBlank(appCode)) {
			return false;
		}

		synchronized (this.clientSessions) {
			if (!this.clientSessions.isEmpty()) {
				for (ISession s : this.clientSessions) {
					String sessionAppCode = s.getAppCode();
					if (LangUtils.hasValue(sessionAppCode) && sessionAppCode.equals(appCode)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a session is connected whose message type key is a type of the desired type.
	 *
	 * @param desiredType
	 * @return true if a session was found that is a type of the desired type
	 */
	public boolean isConnected(Class<?> desiredType) {
		synchronized (this.clientSessions) {
			if (!this.clientSessions.isEmpty()) {
				for (ISession s : this.clientSessions) {
					Class<?> sessionType = s.getMessageTypeKey();
					if (sessionType != null) {
						// The session's key type must equal desiredType or be a supertype of it.
						if (sessionType.isAssignableFrom(desiredType)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Send this message to all connected clients.
	 *
	 * @param message
	 */
	public void sendBroadcast(IMessage message) {
		Set<ISession> sessions = null;

		synchronized (this.clientSessions) { // copy set to avoid locking
			sessions = new HashSet<ISession>(this.clientSessions);
		}

		// Each session's failure is logged inside sendMessage and does not stop the others.
		if (!sessions.isEmpty()) {
			for (ISession s : sessions) {
				sendMessage(s, message);
			}
		}
	}

	/**
	 * Sends a single message to a random WebSocket session.
	 *
	 * @param message
	 * @return True if the message was sent successfully.
	 */
	public boolean sendToRandomWebSocketEventSession(IMessage message) {
		// This list is a fresh copy, so shuffling it leaves the shared set untouched.
		List<ISession> sessions = getAllWebSocketEventSessions();
		Collections.shuffle(sessions);
		// Tries sessions in random order until one accepts. Returns false when there are none or
		// all fail.
		for (ISession session : sessions) {
			log.debug("Tying to send to session {}", session);
			boolean sent = sendMessage(session, message);
			if (sent) {
				log.debug("Sent to session {}", session);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the response message back with the session and message id.
	 *
	 * @param requestMessage
	 * @param responseMessage
	 */
	public void sendResponse(IMessage requestMessage, IMessage responseMessage) {
		// The request id is copied only when both sides are request/response types. Otherwise the
		// response goes out unchanged.
		if (responseMessage instanceof IResponseMessage && requestMessage instanceof IRequestMessage) {
			IRequestMessage request = (IRequestMessage) requestMessage;
			IResponseMessage response = (IResponseMessage) responseMessage;
			// Copy request message id for use by the requesting peer.
			response.setRequestId(request.getRequestId());
		}
		// Send response message back to requestor.
		this.sendMessage(ISession.from(requestMessage), responseMessage);
	}

	public void sendMessage(IMessage request, IMessage response) {
		// A null request means there is no requester, so the response goes to every session.
		if (request != null) {
			// Return response
			this.sendResponse(request, response);
		} else {
			// No request, broadcast to all sessions
			this.sendBroadcast(response);
		}
	}

	// ----------------------------------------------------------------------
	// Private / Protected Methods
	// ----------------------------------------------------------------------
	/**
	 * Send a single message to a single session (websocket).
	 *
	 * @param session
	 * @param message
	 * @return True if the message was sent successfully.
	 */
	private boolean sendMessage(ISession session, IMessage message) {
		try {
			// Message must be the right type to send across the interface.
			Class<?> keyType = session.getMessageTypeKey();
			// A session without a message type key receives nothing.
			if (keyType != null) {
				// Messages not of the session's key type are dropped, and false is returned.
				if (keyType.isInstance(message)) {
					// Check if TRACE enable to avoid getting the message size on the message
					if (log.isTraceEnabled()) {
						// toBytes serializes the whole message, so it only runs when trace output
						// will use it.
						byte[] bytes = message.toBytes();
						long byteCount = bytes != null ? bytes.length : 0;
						log.trace("SENDING {} ({} bytes) to UI - {}", message.getClass().getSimpleName(), byteCount, message);
					}
					session.sendMessage(message);
					return true;
				} else {
					log.debug("Ignoring message, not the correct type for session! - message={}, session={}, expectedType={}",
						message, session, keyType.getSimpleName());
				}
			} else {
				log.warn("Missing message type key in session! - message={}, session={}", message, session);
			}
		} catch (MessagingClosedException e) {
			// A closed connection is expected and logged quietly. Every failure returns false
			// rather than throwing.
			log.debug("UI connection closed sending {}", message);
		} catch (Exception e) {
			log.info("Problem sending message to UI", e);
		}

		return false;
	}

	private List<ISession> getAllWebSocketEventSessions() {
		List<ISession> sessions;
		synchronized (this.clientSessions) {
			sessions = new ArrayList<>();
			for (ISession session : this.clientSessions) {
				Class<?> keyType = session.getMessageTypeKey();
				// The direction is reversed from isConnected(Class): the key type must be
				// IWebSocketEventMessage or a subtype of it.
				if (keyType != null && IWebSocketEventMessage.class.isAssignableFrom(keyType)) {
					sessions.add(session);
				}
			}
		}
		return sessions;
	}

}
