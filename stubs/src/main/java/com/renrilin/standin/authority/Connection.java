// Authority server stand-in: one agent's connection: reads its frames, answers them and writes the answers.
package com.renrilin.standin.authority;

import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCCapacityMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateRequestMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.protos.shared.authority.LicensedFeatureMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Frames are those of the agent's messaging layer (NioNetworkChannel). The agent first identifies itself with its
 * guid; every answer goes back under the request id of its request. Answers are worked out one at a time under the
 * state's lock. A connection with a storage sign-in and no storage is the authority's where a second storage server
 * holds the backups; with both, it is that storage server's.
 */
final class Connection implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Connection.class);

    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(System.currentTimeMillis());

    private final long sessionId = NEXT_SESSION_ID.incrementAndGet();
    private final Socket socket;
    private final AuthorityState state;
    private final SignIn signIn;
    private final ConfigAnswers configs;
    private final PlanAnswers plans;
    private final LogCopies logCopies;
    private final Storage storage;
    private final StorageSignIn storageSignIn;
    private final Console console;
    private final OutputStream out;
    private long remoteGuid;

    Connection(Socket socket, AuthorityState state, SignIn signIn, ConfigAnswers configs, PlanAnswers plans, LogCopies logCopies,
            Storage storage, StorageSignIn storageSignIn, Console console) throws IOException {
        this.socket = socket;
        this.state = state;
        this.signIn = signIn;
        this.configs = configs;
        this.plans = plans;
        this.logCopies = logCopies;
        this.storage = storage;
        this.storageSignIn = storageSignIn;
        this.console = console;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (!socket.isClosed()) {
                final byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                final IMessage message = NioNetworkChannel.decode(ByteBuffer.wrap(frame));
                if (message != null) {
                    handle(message);
                }
            }
        } catch (EOFException e) {
            log.info("Peer {} at {} disconnected", remoteGuid, socket.getRemoteSocketAddress());
        } catch (IOException | RuntimeException e) {
            log.warn("Connection to peer {} at {} failed", remoteGuid, socket.getRemoteSocketAddress(), e);
        } finally {
            console.disconnected(remoteGuid, this);
        }
    }

    private void handle(IMessage message) throws IOException {
        log.debug("From peer {}: {}", remoteGuid, message instanceof ProtoWrapper wrapper
                ? wrapper.getMessage().getDescriptorForType().getFullName() : message.getClass().getSimpleName());
        if (console.answered(message)) {
            return;
        }
        final IMessage answer;
        final IMessage login;
        synchronized (state) {
            // A change of the password-protected keys reaches the device as a login answer, which it waits for; a switch
            // of the key type does not, as the device then logs in again by itself.
            final boolean keysChanged = message instanceof CPCSecurityKeyTypeRequestMessage m && state.secureDataKey != null
                    && m.getSecureDataKey() != null;
            answer = message instanceof ProtoWrapper wrapper ? answer(wrapper) : answerLegacy(message);
            login = keysChanged ? signIn.loginAgain(remoteGuid, socket.getInetAddress().getHostAddress()) : null;
        }
        if (answer != null) {
            send(answer);
        }
        if (message instanceof CPCDeauthorizeRequestMessage) {
            send(new CPCDeauthorizeComputerMessage());
        }
        if (login != null) {
            send(login);
        }
    }

    private IMessage answer(ProtoWrapper request) throws IOException {
        final Message answer = switch (request.getMessage()) {
            case HandshakeMessage.IdentifierMessage m -> identify(m);
            case HandshakeMessage.VersionAuthorityMessage m -> signIn.version(m);
            case LoginConfigurationMessages.LoginConfigurationRequest m -> signIn.loginConfiguration(m);
            case SettingsMessages.SettingsGetAllRequest m -> configs.settings(m);
            case LicensedFeatureMessages.LicensedFeatureGetRequest m -> plans.licensedFeatures();
            case PlanAdministrationMessages.DestinationsGetRequest m -> plans.destinations();
            case PlanAdministrationMessages.PlansGetRequest m -> plans.plans(remoteGuid);
            case PlanAdministrationMessages.PlanMembershipRequest m -> plans.membership(m);
            case PlanAdministrationMessages.PlanNetworksRequest m -> plans.networks(m);
            case StorageMessages.StorageGetRequest m -> plans.storage(m);
            case StorageMessages.StorageVersionUpdateRequest m -> plans.updateStorage(m);
            case StorageMessages.StorageValidationRequest m -> plans.validateStorage(m);
            case HandshakeMessage.StorageVersionRequest m when storageSignIn != null -> storageSignIn.version(m);
            case HandshakeMessage.StorageLoginRequest m when storageSignIn != null -> storageSignIn.login(remoteGuid, m, socket);
            case BackupConnectMessages.BackupClientV3ConnectMessage m when storage == null && storageSignIn != null ->
                    storageSignIn.connect(remoteGuid, request, m, this::send);
            // The V3 backup, restore, browsing and search messages, where this connection plays the plan's storage destination.
            default -> storage != null && (storageSignIn == null || storageSignIn.signedIn()) ? storage.answer(request, this::send) : unanswered(request);
        };
        if (answer == null) {
            return null;
        }
        final ProtoWrapper wrapper = ProtoFactory.wrapMessage(answer);
        wrapper.setRequestId(request.getRequestId());
        return wrapper;
    }

    private IMessage answerLegacy(IMessage request) throws IOException {
        final IMessage answer = switch (request) {
            case CPCAuthRulesRequestMessage m -> signIn.authRules();
            case CPCLoginMessage m -> signIn.login(m, socket.getInetAddress().getHostAddress());
            case CPCGetConfigMessage m -> configs.get(remoteGuid);
            case CPCStoreConfigMessage m -> configs.store(remoteGuid, m);
            case CPCSecurityKeyTypeRequestMessage m -> signIn.securityKeyType(m);
            case CPCSsoAuthInitiateRequestMessage m -> signIn.sso.initiate(m, signIn.websiteHost, this::send);
            case CPCDeauthorizeRequestMessage m -> signIn.deauthorize(remoteGuid, m);
            case CPCCapacityMessage m -> plans.capacity(m);
            case CPCSlaveVersionMessage m when storageSignIn != null -> storageSignIn.slaveVersion(remoteGuid, m);
            case CPCSaveComputerMessage m -> plans.socialNetwork.save(remoteGuid, m, this::send);
            case CPCSaveChildComputerMessage m -> plans.socialNetwork.saveChild(remoteGuid, m, this::send);
            case CPCEstablishNetworkRequestMessage m -> plans.socialNetwork.establish(remoteGuid, m, this::send);
            case CPCLogCopyMessage m -> {
                logCopies.copy(remoteGuid, m);
                yield null;
            }
            case CPCLogCopyDoneMessage m -> {
                logCopies.done(remoteGuid, m);
                yield null;
            }
            default -> unanswered(request);
        };
        if (answer instanceof CPCResponseMessage a && request instanceof IRequestMessage r) {
            a.setRequestId(r.getRequestId());
        }
        return answer;
    }

    /**
     * The agent names itself and the authority it meant to reach; the stand-in takes the name it is given.
     */
    private HandshakeMessage.IdentifierResponseMessage identify(HandshakeMessage.IdentifierMessage request) {
        remoteGuid = request.getLocation().getGuid();
        log.info("Peer {} identified from {}", remoteGuid, socket.getRemoteSocketAddress());
        if (storage == null || storageSignIn == null) {
            // The console reaches a device on its connection to the authority, not on the second storage server's.
            console.connected(remoteGuid, this);
        }
        return HandshakeMessage.IdentifierResponseMessage.newBuilder().setIsDuplicate(false).setSessionId(sessionId).build();
    }

    private <T> T unanswered(Object request) {
        log.debug("Not answered from peer {}: {}", remoteGuid, request);
        return null;
    }

    void send(IMessage message) throws IOException {
        final ByteBuffer frame = NioNetworkChannel.encode(message);
        synchronized (out) {
            out.write(frame.array(), frame.arrayOffset(), frame.limit());
            out.flush();
        }
    }
}
