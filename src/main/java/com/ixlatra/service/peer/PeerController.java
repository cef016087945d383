/*
 * Keeps this service's peer-to-peer links in step with the peer network model, handles the version
 * handshakes on those links and manages the separate connection to the authority peer (CPC). Each
 * new session gets its message types routed to this object, to the CPC receiver or to a receiver
 * that does nothing, and is then given a remote identity from its connect info. When a peer joins,
 * the side chosen as instigator sends the handshake suited to the peer's kind, and the other side
 * answers from receiveMessage(VersionMessage). Config listeners and system checks are added in the
 * constructor and removed again only by deauthorize, which then stops the controller.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.common.filetransfer.FileTransferAgent;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.net.NetworkBlocklist;
import com.ixlatra.common.peer.PeerAgentController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.AuthorityFallback;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.upgrade.UpgradeStateRepository;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.diagnostic.collectors.OshiCollector;
import com.renrilin.engine.v3.event.internal.SessionBlocklistStatusUpdatedEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.ANetworkLayerConfig;
import com.renrilin.messaging.peer.PeerGroup;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.proxy.IProxyConfig;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.os.OsInfoUtil;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.proto.SharedProtoAdapter;
import com.renrilin.protos.shared.authority.LicensedFeatureMessages;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.protos.shared.v3.ValidationMessages;
import com.renrilin.service.ExecutorCompatibleMessageReceiverProxy;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetApiCmd;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.proxy.ProxyChangedEvent;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.watcher.SystemWatcher;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PeerController extends PeerAgentController implements IModelObserver,
    NetworkInterfaceWatcher.INetworkInterfaceHandler {
    private final static Logger log = LoggerFactory.getLogger(PeerController.class);

    /**
     * Key of a handshake property that onJoined sends to the authority, always with the value
     * "true".
     */
    private final static String SKIP_UPGRADE = "skipUpgrade";

    @PropertyContainer
    public static class Properties {
        /**
         * connectCPC(boolean) passes this value as the wait for the CPC connection. It defaults to
         * 30000 and takes effect without a restart.
         */
        @Property(name = "cpc.connect.time.for.client.integration.test", defaultValue = "30000", requiresRestart = false)
        @PropertyDescription("This property should always use the default value in production. It should be changed only in testing scenarios.")
        public static LongProperty WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = LongProperty.create();
    }

    /*
     * Receiver for messages that are accepted on a session but need no handling.
     */
    private final static MessageReceiverProxy EMPTY_PROXY = new MessageReceiverProxy(new Object());

    /**
     * System check registered with SystemWatcher while this controller is authorized; connectCPC
     * calls its connected() after it adds the authority to the peer group.
     */
    private final CPCConnectCheck cpcConnectCheck;
    private final CPCSafetyConnectCheck cpcSafetyCheck;
    /**
     * Routes the CPC-facing message types registered in sessionStartUp to a CPCReceiver, using the
     * app's two message-receipt executors.
     */
    private final MessageReceiverProxy cpcProxy;
    /**
     * Dispatches the message types registered to it onto the receiveMessage overloads of this
     * class, such as the KeepAliveMessage and VersionMessage handlers.
     */
    private final MessageReceiverProxy selfProxy;
    /**
     * Wraps this object so the config properties can deliver events to the handleEvent overloads.
     * The same instance is passed to removeListener, so it must not be replaced.
     */
    private final IListener listener = new Listener(this);

    public PeerController(CPService app, ANetworkLayerConfig networkConfig, ICode42CryptoFallback cryptoFallback) {
        super(app, networkConfig, cryptoFallback);
        // The observer is registered before the proxies and checks below are assigned, so any
        // model callback that arrives during construction sees those fields unset.
        getApp().getModel().getPeerNetwork().addObserver(this);

        this.selfProxy = new MessageReceiverProxy(this);
        this.cpcProxy = new ExecutorCompatibleMessageReceiverProxy(new CPCReceiver(getApp()), app.getMessageReceiptExecutor(), app.getLegacyMessageReceiptExecutor());
        this.cpcConnectCheck = new CPCConnectCheck(app);
        this.cpcSafetyCheck = new CPCSafetyConnectCheck(app);
        addSystemChecks();
        addConfigListeners();
    }

    /**
     * Narrows the inherited app field to CPService, the type this class's constructor receives.
     */
    private CPService getApp() {
        return (CPService) app;
    }

    /**
     * Returns null when the peer group has no remote peer for the computer's guid; otherwise it
     * returns that peer's session, which may itself be null.
     */
    public ISession getSessionForComputer(Computer computer) {
        RemotePeer peer = getRemotePeer(computer.getGuid());
        return peer != null ? peer.getSession() : null;
    }

    @Deprecated
    protected Computer getComputer(RemotePeer p) {
        // Resolves the peer through the social network model by guid, not through the peer network
        // connect infos used elsewhere in this class.
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return (BackupController) getApp().getBackup();
    }

    /**
     * This method takes a given Computer and sets it's connected time. If the computer is disconnected then it will
     * return a disconnected code and a reconnect time.
     *
     * @param c The Computer for which the information should be set.
     * @return the given Computer, updated.
     */
    public Computer updateComputer(Computer c) {
        // Each value is read from the inherited peer state by guid and written onto the same
        // Computer object, which is then returned, so callers see the live connection status on
        // the instance they passed in.
        long connectedTimeInMillis = getConnectedTimeInMillis(c.getGuid());
        c.setConnectedTimeInMillis(connectedTimeInMillis);
        IComputer.DisconnectedCode disconnected = getDisconnectedCode(c.getGuid());
        c.setDisconnectedCode(disconnected);
        c.setReconnectTime(getNextRetryTime(c.getGuid()));
        c.setBlacklisted(isBlacklisted(c.getGuid()));
        return c;
    }

    public CPCSafetyConnectCheck getCpcSafetyCheck() {
        return cpcSafetyCheck;
    }

    @Override
    public void sessionStartUp(ISession session) throws AgentStartUpException {
        // Keep-alive, source and target messages go to selfProxy so they reach the receiveMessage
        // methods of this class. The receivers are set before the identity check, so a failing
        // identity still leaves them registered on the session.
        session.setMessageReceiver(selfProxy, KeepAliveMessage.class);
        session.setMessageReceiver(selfProxy, ISourceMessage.class);
        session.setMessageReceiver(selfProxy, ITargetMessage.class);
        // CPC and CPS request traffic, the migration file response and the authority version
        // response are handed to the executor-backed CPC receiver, not handled on this object.
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CPSRequestMessage.class);
        session.setMessageReceiver(cpcProxy, SystemMigrationMessages.UsmtFilesResponseMessage.class);
        session.setMessageReceiver(cpcProxy, HandshakeMessage.VersionAuthorityResponseMessage.class);
        // responses that are accepted but not handled here
        session.setMessageReceiver(EMPTY_PROXY, LicensedFeatureMessages.LicensedFeatureGetResponse.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.StartValidationResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.CompleteValidationResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.BlockContainmentCheckResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.MaintRemovedItemsRetrieveResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.MaintRemovedItemsClearResponse.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.FileChainClearResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.SyncDataKeyPropertiesResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.ValidationSyncResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.SentBlockChecksumsResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.LatestFileVersionsResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, ValidationMessages.DeletedFilesResponseMessage.class);
        session.setMessageReceiver(EMPTY_PROXY, LoginConfigurationMessages.LoginConfigurationResponse.class);
        session.setMessageReceiver(EMPTY_PROXY, SettingsMessages.SettingsGetAllResponse.class);

        // Runs last; the AgentStartUpException it throws is what makes session start-up fail for
        // peers with no usable connect info.
        setRemoteIdentityOnSession(session);
    }

    /**
     * The social network lookup only affects logging. The identity comes from the peer network
     * connect info, checked in a fixed order: authority, storage server, self or child, then any
     * non-server endpoint.
     */
    private void setRemoteIdentityOnSession(ISession session) throws AgentStartUpException {
        long remoteGuid = session.getRemotePeer().getGuid();
        Computer computer = getApp().getModel().getSocial().getComputer(remoteGuid);

        PeerConnectInfo peerConnectInfo = getApp().getModel().getPeerNetwork().getPeerConnectInfo(
            ComputerGuid.of(remoteGuid));
        // A peer that is missing from the peer network is refused even when the social network
        // knows the computer, because identity cannot be chosen without connect info.
        if (peerConnectInfo == null) {
            throw new AgentStartUpException(
                "Unable to set remote identity, remote peer not found in social " + "or peer network; remoteGuid={}", remoteGuid);
        }

        if (computer != null) {
            log.debug("Setting remote identity using social network; {}", computer);
        } else {
            log.info("Setting remote identity using peer network;");
        }

        // The order matters when flags overlap. For example, an authority that is also a storage
        // server becomes AUTHORITY, and a server that is neither authority nor storage reaches the
        // final else and fails start-up.
        if (peerConnectInfo.isAuthority()) {
            session.setRemoteIdentity(PeerEntity.AUTHORITY);
        } else if (peerConnectInfo.isStorageServer()) {
            session.setRemoteIdentity(PeerEntity.STORAGE);
        } else if (peerConnectInfo.isSelf() || peerConnectInfo.isChild()) {
            session.setRemoteIdentity(PeerEntity.MYSELF);
        } else if (!peerConnectInfo.isServer()) {
            session.setRemoteIdentity(PeerEntity.ENDPOINT);
        } else {
            throw new AgentStartUpException("Unable to set remote identity, unknown " + "type of computer; {}", computer);
        }
    }

    @Override
    public void init() throws PeerException {
        // Copies the configured identifying address and port onto this computer's record before
        // the base init runs, so the record matches the configured location.
        Computer myComputer = getApp().getMyComputer();

        ILocation location = getApp().getIdentifyingLocation();
        log.trace("PeerController: Changing myComputer location to config location={}, myComputer={}", location, myComputer);
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.trace("PeerController: My computer after listen location change: {}", myComputer);

        super.init();

        // The peer layer may still be null after base init, in which case the configured maximum
        // connect attempts is not applied.
        if (peer != null) {
            final int max = getApp().getConfig().servicePeer.maxConnectAttempts.getValue();
            peer.getPeerGroup().setMaxAttempts(max);
        }
    }

    @Override
    public void start() throws PeerException {
        // Syncs the peer group with the current peer network once, then handles auto-registration.
        // On a first run it asks for the CPC with a 50 delay, but only if the CPC is not already
        // connected and its full address is valid. Network interface changes are watched only from
        // this point on.
        modelChanged(getApp().getModel().getPeerNetwork());

        if (Authorizer.isAutoRegister()) {
            Authorizer.autoRegister();
        }

        if (getApp().getModel().getAppState().isFirstRun() && !app.getPeer().isConnected(getApp().getCPC().getGuid())) {
            if (getApp().getCPC().isFullAddressValid()) {
                getApp().getPeer().connectCPC(true, 50L);
            }
        }

        NetworkInterfaceWatcher.getInstance().addHandler(this);
    }

    @Override
    protected void initPeer(PeerLocation loc) {
        super.initPeer(loc);
        // add the FileTransferService's PeerAgent here
        try {
            FileTransferAgent fileTransferAgent = FileTransferService.getInstance().getPeerAgent();
            peer.addDMZAgent(fileTransferAgent);
        } catch (AgentExistsException e) {
            log.warn("FileTransferAgent already exists! " + e, e);
        }
    }

    /**
     * Any added or removed local address resets the peer group's connect-attempt counters, which
     * are bounded by the maximum set in init.
     */
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        resetConnectAttempts();
    }

    @Override
    public void stop() {
        super.stop();
        // Unregisters the interface handler after the base stop, so address changes no longer
        // reset connect attempts.
        NetworkInterfaceWatcher.getInstance().removeHandler(this);
    }

    /**
     * Disconnects and removes every peer in the group, removes the listeners and system checks
     * that the constructor added, and then stops. This is the only path in this class that removes
     * them.
     */
    public void deauthorize() {
        if (this.peer != null) {
            PeerGroup list = this.peer.getPeerGroup();
            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid()); // also disconnect
            }
        }
        removeConfigListeners();
        removeSystemChecks();
        stop();
    }

    /**
     * The proxy and authority properties feed handleEvent(ProxyModifiedEvent) and
     * handleEvent(AuthorityModifiedEvent). The three backup network settings register for network
     * exclude or override events on the same listener.
     */
    private void addConfigListeners() {
        getApp().getConfig().servicePeer.useProxy.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
        getApp().getConfig().servicePeer.authority.addListener(listener, ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().serviceBackup.networkInterfacesExcluded.addListener(listener, ServiceBackupConfig.Events.NetworkExcludeModifiedEvent.class);
        getApp().getConfig().serviceBackup.lanNetworks.addListener(listener, ServiceBackupConfig.Events.NetworkOverridesModifiedEvent.class);
        getApp().getConfig().serviceBackup.wanNetworks.addListener(listener, ServiceBackupConfig.Events.NetworkOverridesModifiedEvent.class);
    }

    private void removeConfigListeners() {
        getApp().getConfig().servicePeer.useProxy.removeListener(listener);
        getApp().getConfig().servicePeer.authority.removeListener(listener);
        getApp().getConfig().serviceBackup.networkInterfacesExcluded.removeListener(listener);
        getApp().getConfig().serviceBackup.lanNetworks.removeListener(listener);
        getApp().getConfig().serviceBackup.wanNetworks.removeListener(listener);
    }

    /**
     * SystemWatcher holds these checks statically, so they stay active until removeSystemChecks
     * runs.
     */
    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(cpcConnectCheck);
        SystemWatcher.addSystemCheck(cpcSafetyCheck);
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(cpcConnectCheck);
        SystemWatcher.removeSystemCheck(cpcSafetyCheck);
    }

    @Override
    protected void onJoined(RemotePeer remotePeer) {
        // Sends the opening handshake for a peer that has just joined, but only when this side is
        // the instigator. A peer missing from the peer network is disconnected at once.
        log.trace("PeerController.onJoined {}", remotePeer);

        final long myGuid = app.getMyGuid();
        final PeerConnectInfo them = getApp().getModel().getPeerNetwork().getPeerConnectInfo(ComputerGuid.of(
            remotePeer.getGuid()));
        if (them == null) {
            log.info("Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        final boolean instigator;
        if (remotePeer.isDirect()) {
            // I instigate connecting with my direct peer
            instigator = true;
        } else {
            // For a non-direct peer, this side instigates when the peer is an authority or a
            // server, or when this side has the lower guid. For example, with my guid 100, an
            // endpoint with guid 250 is instigated here, while one with guid 50 is expected to
            // send its VersionMessage first.
            instigator = (them.isAuthority() || (them.isServer() || myGuid < them.getGuid().asPrimitive()));
        }

        if (instigator) {
            if (them.isAuthority()) {
                // The authority handshake is a proto message carrying the version, OS
                // distribution, system or user install type, serial number and key/value
                // properties. An upgrade failure reason is added only when the upgrade state
                // repository reports one.
                final OsInfoUtil osInfoUtil = DependencyInjectionBridge.getDependency(OsInfoUtil.class);
                String upgradeFailure = DependencyInjectionBridge.getDependency(UpgradeStateRepository.class).getFailure();
                final HandshakeMessage.VersionAuthorityMessage.Builder versionMsgBuilder = HandshakeMessage.VersionAuthorityMessage.newBuilder();
                versionMsgBuilder.setVersion(CPVersion.getVersion());
                versionMsgBuilder.setServiceType(CoreStructure.ServiceType.LORBETEC);
                versionMsgBuilder.setOsDistributionName(osInfoUtil.getOsDistribution());
                versionMsgBuilder.setOsDistributionVersion(osInfoUtil.getOsDistributionVersion());
                versionMsgBuilder.setInstallType(SystemProperties.isRootInstall()
                    ? HandshakeMessage.InstallType.SYSTEM : HandshakeMessage.InstallType.USER);
                if (upgradeFailure != null) {
                    versionMsgBuilder.setUpgradeFailureReason(upgradeFailure);
                }
                versionMsgBuilder.setComputerSerialNumber(new OshiCollector().getComputerSerialNumber());
                // Besides the skip-upgrade flag, the build number, the product version and all OS
                // information properties are attached as key/value pairs.
                versionMsgBuilder.addProperties(SharedProtoAdapter.createKVP(SKIP_UPGRADE, "true"));
                versionMsgBuilder.addProperties(SharedProtoAdapter.createKVP("endpoint.build", CPVersion.getBuildNumber()));
                versionMsgBuilder.addProperties(SharedProtoAdapter.createKVP("product.version", CPVersion.getProductVersion()));
                versionMsgBuilder.addAllProperties(SharedProtoAdapter.toProtoKeyValuePairs(getOsInformationProperties()));
                sendMessage(remotePeer, ProtoFactory.wrapMessage(versionMsgBuilder.build()));
            } else if (them.isStorageServer()) {
                // If Storage is in the V1 socialNetwork then use SlaveVersionMessage.
                // If not, use the proto storage version handshake message instead.
                if (getApp().getModel().getPeerNetwork().isInSocialNetwork(them.getGuid())) {
                    // The peer's target flag decides whether the slave version message tells
                    // storage that it is in use as a destination.
                    boolean using = them.isTarget();
                    log.debug("Joined Storage in V1 SocialNetwork [using={}], {}", using, them);
                    sendSlaveVersionMessage(them, using);
                } else {
                    log.debug("Joined Storage in V2 PlanNetwork only, {}", them);
                    sendStorageVersionMessage(remotePeer);
                }
            } else {
                // Endpoints and other non-authority, non-storage peers receive the plain
                // VersionMessage with the current and minimum versions.
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }
    }

    /**
     * Does nothing unless the remote peer exists and is connected. Otherwise it builds a
     * CPCSlaveVersionMessage whose cluster guid, credentials and destination list depend on the
     * peer's provider and storage flags.
     */
    public void sendSlaveVersionMessage(PeerConnectInfo c, boolean usingStorageNode) {
        final long remoteGuid = c.getGuid().asPrimitive();
        final RemotePeer remotePeer = getRemotePeer(remoteGuid);
        if (remotePeer != null && remotePeer.isConnected()) {
            final boolean providerAuthority = c.isProviderAuthority();
            final boolean providerDestination = c.isProviderDestination();
            // The master cluster guid comes from the peer's cluster guid in two cases: a provider
            // destination that is not the provider authority, and a restore-and-storage server
            // that has a cluster guid and is not the provider authority. In every other case it is
            // the CPC's authority guid.
            final long masterClusterGuid;
            boolean providerStorage = false;
            // Determine the appropriate master cluster guid.
            if (providerDestination && !providerAuthority) {
                // provider destination that is not the provider authority; use its cluster guid
                masterClusterGuid = c.getClusterGuid().asPrimitive();
                log.trace("SlaveVersionMessage:: provider destination but not provider authority. " + "Using provider authority guid as masterClusterGuid={}", masterClusterGuid);
            } else if (c.isRestoreServer() && c.isStorageServer() && c.getClusterGuid() != null && !providerAuthority) {
                // hybrid storage server that is also storage for data we own so use the provider authority guid
                masterClusterGuid = c.getClusterGuid().asPrimitive();
                providerStorage = true;
                log.trace("SlaveVersionMessage:: hybrid storage server belonging to another computer we own so use " + "provider authority guid as masterClusterGuid={}", masterClusterGuid);
            } else {
                // Use the normal authority guid to reference our owned cluster.
                masterClusterGuid = getApp().getCPC().getAuthorityGuid();
                log.trace("SlaveVersionMessage:: use normal authority guid as masterClusterGuid={}", masterClusterGuid);
            }
            log.debug("SlaveVersionMessage:: guid={}, providerAuthority={}, providerDestination={}, " + "masterClusterGuid={}", remoteGuid, providerAuthority, providerDestination, masterClusterGuid);

            // An access token is looked up only when none of the three provider cases apply. If no
            // token is available, the message is still sent with a null token.
            String accessToken = null;
            if (!providerAuthority && !providerDestination && !providerStorage) {
                accessToken = DependencyInjectionBridge.getDependency(AccessTokenService.class)
                    .getEnsuredAccessToken()
                    .orElse(null);
                if (accessToken != null) {
                    log.debug("Access token FOUND. Sending with CPCSlaveVersionMessage");
                } else {
                    log.debug("Access token NOT FOUND. Attaching NULL access token to CPCSlaveVersionMessage");
                }
            } else {
                log.debug("Connecting to a provider. Using loginKey over access token for authentication.");
            }

            // The login key is attached in every case, including the provider cases that skip the
            // access token.
            final IArchiveKey loginKey = DependencyInjectionBridge.getDependency(KeyStorage.class).getLoginKey();
            CPCSlaveVersionMessage msg = new CPCSlaveVersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion(),
                loginKey, masterClusterGuid, usingStorageNode, accessToken);
            // When storage is in use, the mount version transaction is taken from the recorded
            // usage between this computer and the remote. If there is no usage record, it is left
            // unset.
            if (usingStorageNode) {
                TargetComputerUsage usage = getApp().getModel().getSocial().getTargetComputerUsage(getApp().getMyGuid(), remoteGuid);
                if (usage != null) {
                    msg.setMountVersionTx(usage.getMountVersionTx());
                }
            }

            // For a provider authority the list holds every provider destination in use under its
            // cluster guid, for a target it holds only the remote's own guid, and otherwise it is
            // sent empty.
            List<Long> destinationGuids = new ArrayList<Long>();
            if (providerAuthority) {
                //Include every destination that the Providers Authority is using
                msg.setIncludeProviderSocialNetwork(true);
                long providerAuthorityGuid = c.getClusterGuid().asPrimitive();
                destinationGuids.addAll(getApp().getModel().getSocial().getProviderDestinationGuidsBeingUsed(
                    providerAuthorityGuid));
            } else if (c.isTarget()) {
                //Just include the Destination that was just connected to.
                destinationGuids.add(c.getGuid().asPrimitive());
            }

            msg.setDestinationGuids(destinationGuids);
            // Each OS information property becomes a message property; keys and values are cast to
            // String.
            getOsInformationProperties().forEach((key, value) -> msg.setProperty((String) key, (String) value));
            sendMessage(remotePeer, msg);
        }
    }

    /**
     * Builds a new provider on every call, so each handshake reads the current values.
     */
    private java.util.Properties getOsInformationProperties() {
        final var provider = new OsInformationProvider(new JvmProperty());
        return provider.get()
            .getProperties();
    }

    /**
     * Storage known only through the plan network is sent this proto version request instead of
     * the slave version message.
     */
    public void sendStorageVersionMessage(RemotePeer peer) {
        HandshakeMessage.StorageVersionRequest msg = HandshakeMessage.StorageVersionRequest.newBuilder()
            .setVersion(CPVersion.getVersion())
            .build();
        sendMessage(peer, ProtoFactory.wrapMessage(msg));
    }

    public void receiveMessage(KeepAliveMessage message) {
        // Passes the keep-alive's remote guid to the backup controller's
        // last-connected-to-authority update, with false as the second argument.
        getBackup().sendLastConnectedToAuthority(message.getRemoteGuid(), false);
    }

    @Override
    public void receiveMessage(VersionMessage msg) {
        // Validates the peer and marks the session usable. The session is closed when the remote
        // peer is unknown, when this service is not authorized, or when the social network has no
        // computer for the guid.
        final RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }

        final long myGuid = app.getMyGuid();
        // If we are not authorized then do not accept any connection attempts
        if (!getApp().getModel().isAuthorized()) {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
            return;
        }

        final long remoteGuid = remotePeer.getGuid();
        final Computer them = app.getComputer(remotePeer.getGuid());
        if (them == null) {
            log.info("DENIED! Remote computer not found for guid={}", remotePeer.getGuid());
            msg.getSession().close();
            return;
        }

        final boolean instigator;
        if (remotePeer.isDirect()) {// I instigate connecting with my child.
            instigator = true;
        } else {
            // Unlike onJoined, this check uses the social network Computer and does not consider
            // the authority flag. For example, with my guid 300 and a non-server remote with guid
            // 120, this side does not instigate and answers below.
            instigator = (them.isServer() || myGuid < remoteGuid);
        }

        final ISession session = ISession.from(msg);
        // With a session, it is marked valid, the remote version is stored and the app records the
        // connection. Without one, the UI is told the computer is disconnected, with a retry time
        // of 0.
        if (session != null) {
            session.setValid(true);
            session.setRemoteVersion(msg.getVersion());
            getApp().connected(remoteGuid);
        } else // TODO What to do if no ISession is associated with the message?!
        {
            final IComputer.DisconnectedCode dcode = this.getDisconnectedCode(remoteGuid);
            getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
        }
        getApp().writeAppLog();

        // The instigator already sent its VersionMessage from onJoined, so only the other side
        // replies here; this completes the exchange in both directions.
        if (!instigator) { // I don't instigate - reply to my parent
            sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
        }

        // Wakes the backup connector after every accepted handshake, so a newly valid session can
        // be used.
        getApp().getBackupController().wakeupConnector(false);
    }

    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        AlertModel alertModel = getApp().getModel().getAlerts();
        List<IAlert> alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            for (IAlert alert : alerts) {
                // Each broadcast alert is cast to CustomAlert before it is added. The model is
                // saved and observers are notified even when the list is empty.
                CustomAlert a = (CustomAlert) alert;
                alertModel.add(a);
            }
        }
        // Save to file
        getApp().getModel().save();
        // Broadcast UI notification
        alertModel.notifyObservers();
    }

    @Override
    public void handleEvent(final DisconnectedEvent event) {
        // After the base handling, posts a PeerDisconnectedEvent on the app bus and reports the
        // peer to the UI as UNREACHABLE with its next retry time.
        super.handleEvent(event);
        final RemotePeer remotePeer = event.getTargetPeer();
        getApp().getEventBus()
            .post(new PeerDisconnectedEvent(remotePeer));
        getApp().getUI()
            .sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE, remotePeer.getNextRetryTime());
    }

    public RemotePeer getCPC() {
        return getRemotePeer(getApp().getCPC().getGuid());
    }

    public boolean isCPCLoggedIn() {
        // Returns true only when the CPC peer exists, has a session, is connected, and the session
        // reports logged in. A null logged-in value counts as false.
        RemotePeer cpc = getCPC();
        if (cpc != null) {
            ISession session = cpc.getSession();
            if (session != null) {
                Boolean loggedIn = session.isLoggedIn();

                return cpc.isConnected() && loggedIn != null && loggedIn;
            }
        }
        return false;
    }

    @Override
    public void modelChanged(Model model) {
        log.trace("PeerController", "modelChanged");

        // Only the peer network model triggers a resync; other model types are logged and ignored.
        if (model instanceof PeerNetwork) {
            modelChanged((PeerNetwork) model);
        } else {
            log.debug("Ignoring model type {}", model.getClass());
        }
    }

    @Subscribe
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
        // Re-runs the peer network sync when plan networks change. Exceptions are logged here, so
        // they do not propagate to the event bus.
        try {
            log.trace("PeerController", "PlanNetworkUpdatedEvent");
            modelChanged(getApp().getModel().getPeerNetwork());
        } catch (Exception e) {
            log.warn("Failed to handle plan network update event={}", event, e);
        }
    }

    /**
     * Ensure peers in the peer network are connected.
     */
    private synchronized void modelChanged(PeerNetwork peerNetwork) {
        // Synchronized so that the observer callback, the plan network event and start() cannot
        // interleave their edits to the peer group.
        log.info("{} has changed, updating peers.", PeerNetwork.class.getSimpleName());
        // this happens when connect and stop are being called at the same time;
        // ignore if stopped
        if (this.peer == null) {
            return;
        }
        PeerGroup list = this.peer.getPeerGroup();

        Map<Long, PeerConnectInfo> connectInfos = peerNetwork.getPeerConnectInfos();

        List<RemotePeer> peers = list.getPeers();
        // First pass: peers no longer in the network are dropped. Peers whose address changed are
        // dropped so they can be re-added, unless they are self, child or direct. Peers that are
        // connected or connecting with unchanged addresses are taken out of the map, so the second
        // pass leaves them alone.
        for (RemotePeer p : peers) {
            // does network still include peer?
            PeerConnectInfo c = connectInfos.get(p.getGuid());
            if (c == null) {
                // if not disconnect
                list.removeAndDisconnectPeer(p.getGuid());
            } else {
                // A peer whose address changed but which cannot be disconnected matches neither
                // branch. It stays in the map, so the second pass calls addToPeerGroup for it as
                // it is.
                boolean eitherAddressDifferent = p.isEitherAddressDifferent(c.getPrimaryLocation(), c.getSecondaryLocation());
                if (eitherAddressDifferent && canDisconnect(c, p)) {
                    String logPeerType;
                    if (c.isAuthority()) {
                        logPeerType = "authority";
                    } else if (c.isServer()) { // storage node
                        logPeerType = "destination";
                    } else {
                        logPeerType = "endpoint";
                    }
                    log.info("Reconnecting {} peer due to address changes. new: {} / {}, old: {} / {}", logPeerType,
                        c.getPrimaryLocation(), c.getSecondaryLocation(), p.getPrimaryLocation(),
                        p.getSecondaryLocation());
                    list.removeAndDisconnectPeer(p.getGuid());
                } else if (!eitherAddressDifferent && (p.isConnected() || p.isConnecting())) {
                    // DO NOT attempt to reconnect any remote peers that are connected or
                    // attempting to connect and have the same address on record.
                    log.debug("Excluding peer {} from PeerNetwork forced update. Addresses haven't changed and is connected/ing. networkInfo={}, peer={}",
                        p.getGuid(), c, p);
                    // A peer with unchanged addresses that is neither connected nor connecting
                    // stays in the map, so the loop below asks the peer group to connect it again.
                    connectInfos.remove(p.getGuid());
                }
            }

        }

        // Any new peers
        for (PeerConnectInfo c : connectInfos.values()) {
            addToPeerGroup(list, c);
        }
    }

    /**
     * Self, child and direct peers are never disconnected because their address changed.
     */
    private static boolean canDisconnect(PeerConnectInfo c, RemotePeer remotePeer) {
        return !c.isSelf() && !c.isChild() && !remotePeer.isDirect();
    }

    /**
     * Adds to peer group and attempts outbound connection.
     */
    private void addToPeerGroup(PeerGroup peerGroup, PeerConnectInfo c) {
        // Peers other than self and child that have a blank address are removed and disconnected
        // instead of being connected. Self and child may connect directly without an address here.
        if (!c.isSelf() && !c.isChild() && StringUtils.isBlank(c.getAddress())) {
            peerGroup.removeAndDisconnectPeer(c.getGuid());
            return;
        }

        final PeerLocation primaryLocation = c.getPrimaryLocation();
        final ConnectAnswer connectAnswer = shouldConnectToPeer(c);
        log.debug("Should Connect: {}, ConnectionInfo:", connectAnswer, c);
        // Only connectable answers lead to a connection. Self and child use a direct connection to
        // the primary location; all others may use a secondary location as well.
        if (connectAnswer.isConnectable()) {
            if (c.isSelf() || c.isChild()) {
                // a direct peer (self or child), connect directly
                peerGroup.connectDirectPeer(primaryLocation);
            } else {
                PeerLocation secondaryLocation = c.getSecondaryLocation();
                peerGroup.connectPeer(primaryLocation, secondaryLocation);
            }
        }
    }

    @VisibleForTesting
    final ConnectAnswer shouldConnectToPeer(PeerConnectInfo c) {
        if (c.getGuid().asPrimitive() == getApp().getMyGuid()) {
            return ConnectAnswer.YES_SELF;
        }
        if (c.isAuthority()) {
            return ConnectAnswer.YES_AUTHORITY;
        }
        if (c.isChild()) {
            return ConnectAnswer.YES_CHILD;
        }
        if (c.isAvailableTarget()) {
            return ConnectAnswer.YES_TARGET;
        }
        if (c.isRestoreServer()) {
            return ConnectAnswer.YES_RESTORE;
        }
        if (c.isProviderAuthority()) {
            // Storage server for Provider Authority so allow connecting.
            return ConnectAnswer.YES_PROVIDER_AUTHORITY;
        }
        return ConnectAnswer.NO_NO_REASON_TO;
    }

    public boolean sendCPCRequest(IRequestMessage message) {
        // Sends to whatever getCPC returns, which is null when the peer group has no CPC peer.
        return super.sendRequest(getCPC(), message);
    }

    public boolean sendProviderAuthorityRequest(long providerAuthorityGuid, IRequestMessage message) {
        // Returns false without sending when there is no provider social model for the guid or it
        // has no provider authority. The authority's remote peer is looked up but not checked for
        // null.
        final ProviderSocialNetworkModel pm = getApp().getModel().getProviderSocial(providerAuthorityGuid);
        if (pm != null) {
            final Computer providerAuthority = pm.getProviderAuthority();
            if (providerAuthority != null) {
                final RemotePeer remotePeer = getRemotePeer(providerAuthority.getGuid());
                return super.sendRequest(remotePeer, message);
            }
        }
        return false;
    }

    public boolean sendCPCGetConfig(Object context) {
        // Waits for the CPC connection with the configured delay (without deauthorized handling)
        // and sends only if the CPC is then connected. Send failures are logged and reported as
        // false.
        connectCPC(false);
        RemotePeer cpc = getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                log.trace("Sending CPCGetConfigMessage.");
                return sendRequest(cpc, new CPCGetConfigMessage(), context);
            } catch (Exception e) {
                DebugException de = new DebugException("Problem sending CPCGetConfigMessage.", e);
                log.warn(de.getMessage(), de);
            }
        }
        return false;
    }

    @Subscribe
    public void handleEvent(ProxyChangedEvent event) {
        // A proxy change only rebuilds the address generator, and only when the peer layer exists.
        if (peer != null) {
            peer.getPeerGroup().refreshAddressGenerator();
        }
    }

    public void handleEvent(ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        // A missing CPC, a missing session or a null logged-in value all resolve to false, so the
        // reset goes ahead unless the CPC session is actually logged in.
        final boolean skipAddressReset = Optional.ofNullable(getCPC())
            .map(RemotePeer::getSession)
            .map(ISession::isLoggedIn)
            .orElse(false);
        if (skipAddressReset) {
            log.info("Skipping reset of authority address because we're sufficiently logged in to no longer need this update; event={}", event);
            return;
        }

        resetAuthorityAddress();
    }

    public void handleEvent(ServicePeerConfig.Events.ProxyModifiedEvent event) {
        if (peer == null) {
            // probably got here before the app got started
            return;
        }
        // The address generator is refreshed only when the configured proxy flag differs from the
        // peer layer's current one, so repeated events with the same value do nothing.
        boolean proxyEnabled = getApp().getConfig().servicePeer.useProxy.getValue();
        IProxyConfig proxyConfig = peer.getProxyConfig();
        if (proxyEnabled != proxyConfig.isProxyEnabled()) {
            proxyConfig.setProxyEnabled(proxyEnabled);

            // the address generator (PeerGroup) must be reset now that the
            // proxyConfig is modified
            peer.getPeerGroup().refreshAddressGenerator();
        }
    }

    /**
     * Captures the live CPC peer's address before the config is applied, so it can tell afterwards
     * whether the authority moved.
     */
    public void resetAuthorityAddress() {
        final RemotePeer cpcPeer = getCPC();
        final String existingPeerAddress = cpcPeer != null ? cpcPeer.getPrimaryLocation().getFullAddress() : null;
        final Computer cpc = getApp().getCPC();
        final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        // Each non-blank config field overwrites the CPC computer record, and blank fields keep
        // the existing values. Social observers are notified whenever an authority config is
        // present.
        if (auth != null) {
            if (StringUtils.isNotBlank(auth.getAddress())) {
                cpc.setAddress(auth.getFullAddress());
            }
            if (StringUtils.isNotBlank(auth.getSecondaryAddress())) {
                cpc.setPublicAddress(auth.getSecondaryAddress());
            }
            if (auth.getTransportPublicKey() != null) {
                cpc.setTransportPublicKey(auth.getTransportPublicKey());
            }
            getApp().getModel().getSocial().notifyObservers();
            log.info("Authority address reset! cpc={}", cpc);
        }

        // Reconnects only when a live CPC peer had a non-blank address that now differs from the
        // record. For example, a peer connected at host A while the config now says host B is
        // disconnected and connected again; with no CPC peer, nothing is reconnected.
        if (StringUtils.isNotBlank(existingPeerAddress) &&
            !Objects.equals(existingPeerAddress, cpc.getFullAddress())) {
            log.info("Authority address modified, disconnecting/reconnecting! existingPeerAddress={}, {}",
                existingPeerAddress, cpcPeer);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    /**
     * Logs the event's message and re-evaluates blocking for every peer in the group.
     */
    public void handleEvent(ServiceBackupConfig.Events.NetworkModifiedEvent event) {
        log.info(event.getInfoMessage());
        updateAllConnectionModifiers();
    }

    /**
     * Does nothing when the peer layer is absent, for example before start or after stop.
     */
    private void resetConnectAttempts() {
        PeerLayer p = getPeer();
        if (p != null) {
            p.getPeerGroup()
                .resetConnectAttempts();
        }
    }

    /**
     * Unlike connect(), the authority does not need to be in the social network.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        // Uses the configured wait property as the connect delay.
        return connectCPC(evenIfDeauthorized,
            Properties.WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN.getValue());
    }

    /**
     * Unlike connect(), the authority does not need to be in the social network.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized, long delay) {
        if (peer == null) {
            // not started
            log.debug("Unable to connect to CPC, stopped.");
            return null;
        }

        // if we are deauthorized make sure, just in case, that we have a peer to the authority
        RemotePeer cpc = getCPC();
        // Only when no CPC peer exists and the caller allows it is the authority's connect info
        // pushed into the peer group and the system check told it is connected.
        if (cpc == null && evenIfDeauthorized) {
            PeerConnectInfo c = getApp().getModel().getPeerNetwork().getAuthority();
            PeerGroup list = peer.getPeerGroup();
            addToPeerGroup(list, c);
            cpc = getCPC();
            cpcConnectCheck.connected();

            // slight delay to allow threads in PeerGroup make this connection
            // otherwise the code below will favor the connectCPCViaFallbacks()
            // before the connection attempt via PeerGroup can complete
            threadUtils.sleep(100L);
        }

        if (cpc != null) {
            // An already connected CPC is returned at once, without waiting or trying fallbacks.
            if (isConnected(cpc.getGuid())) {
                return cpc;
            }

            // Connect to the auth/CPC via the PeerGroup; if that fails
            // try the list of fallbacks.
            Stopwatch sw = new Stopwatch();
            log.info("Attempting to connect to CPC. delay={}", delay);
            // Tries the current location first with the given delay; fallbacks are attempted only
            // after that fails.
            boolean connected = connect(cpc.getGuid(), delay, false);

            if (connected) {
                log.info("  Connected to CPC after {}", Formatter.getDurationString(sw.getElapsed()));
            } else {
                log.info("  Couldn't connect to CPC at known location, " +
                    "attempting to connect to CPC via authority fallbacks list");
                boolean connectedFallback = connectCPCViaFallbacks(cpc, delay);
                if (connectedFallback) {
                    log.info("  Connected to CPC via fallback after {}", Formatter.getDurationString(sw.getElapsed()));
                } else {
                    log.warn("  Couldn't connect to CPC using authority fallbacks, nothing else to do.");
                    // Clearing the reference makes the method return null on total failure, even
                    // though the CPC peer stays in the group.
                    cpc = null;
                }
            }

            return cpc;
        }

        log.debug("Unable to connect to CPC, no peer.");
        return null;
    }

    /**
     * Tries each fallback's address on the CPC peer in turn. A successful fallback keeps its
     * addresses on the peer, and after total failure the saved originals are put back.
     */
    private boolean connectCPCViaFallbacks(RemotePeer cpc, long delay) {
        // keep copies of the original locations so they can be restored
        SecurePeerLocation primaryCopy = new SecurePeerLocation(cpc.getPrimaryLocation());
        // The transport-key requestable flag is set explicitly on the copy from the original
        // location.
        primaryCopy.setTransportPublicKeyRequestable(cpc.getPrimaryLocation().isTransportPublicKeyRequestable());
        PeerLocation secondaryCopy = null;
        if (cpc.getSecondaryLocation() != null) {
            secondaryCopy = new PeerLocation(cpc.getGuid(), cpc.getSecondaryLocation());
        }

        for (AuthorityFallback fallback : getApp().getModel().getFallbacks().getFallbacks()) {
            // first check to see if this fallback is different than the current
            if (!fallback.equalsRemotePeer(cpc)) {
                log.debug("  Updating authority location on PeerGroup for cpc from fallback list; fallback={}",
                    fallback);
                // Each fallback starts from a fresh copy of the original primary, with only its
                // host and port replaced. A fallback with no primary is skipped without a connect
                // attempt, and one with no secondary leaves the peer's secondary location as it
                // was.
                SecurePeerLocation primary = new SecurePeerLocation(primaryCopy);
                if (fallback.getPrimary() == null) {
                    log.debug("Both primary address on fallback and primary address on cpc were null, " +
                        "skipping this fallback; fallback={}", fallback);
                    continue;
                } else {
                    primary.setAddress(fallback.getPrimary().getHost());
                    primary.setPort(fallback.getPrimary().getPort());
                    cpc.setPrimaryLocation(primary);
                    if (fallback.getSecondary() != null) {
                        cpc.setSecondaryLocation(
                            new PeerLocation(cpc.getGuid(), fallback.getSecondary().getHost(),
                                fallback.getSecondary().getPort()));
                    }
                }
            }

            // Each attempt uses the caller's delay, so the total wait grows with the number of
            // fallbacks tried.
            boolean connected = connect(cpc.getGuid(), delay, false);
            if (connected) {
                return true;
            } else {
                log.debug("  Couldn't connect to CPC via authority " +
                    "fallback={}", fallback);
            }
        }

        log.debug("  Couldn't connect to any fallbacks, " + "resetting CPC back to original state.");
        // make sure cpc is back to its original state
        cpc.setPrimaryLocation(primaryCopy);
        if (secondaryCopy != null) {
            cpc.setSecondaryLocation(secondaryCopy);
        }

        return false;
    }

    /*
     * Removes the cpc peer when disconnecting so we don't try and reconnect that peer.
     */
    public boolean disconnectAndRemoveCPC() {
        boolean disconnected = false;
        log.info("DISCONNECT and REMOVE CPC");
        // be tolerant of not being started
        if (peer != null) {
            PeerGroup list = peer.getPeerGroup();
            // True only when the group actually held a CPC peer to remove; a stopped controller
            // returns false.
            disconnected = (list.removeAndDisconnectPeer(getApp().getCPC().getGuid()) != null);
        }
        return disconnected;
    }

    public void sendSecurityKeyType(final SecurityKeyType type,
                                    final String dataPassword,
                                    final String dataQuestion,
                                    final String dataAnswer,
                                    final IArchiveKey customDataKey,
                                    Long uiSessionId) {
        // Needs a CPC connection and returns without sending when none is made. Only
        // PrivatePassword produces encrypted keys; every other type sends the request with both
        // keys null.
        RemotePeer cpc = connectCPC(false);
        if (cpc == null) {
            log.warn("Unable to set security key, CPC not connected. type={}", type);
            return;
        }

        final boolean privatePassword = type.equals(SecurityKeyType.PrivatePassword);

        IEncryptedArchiveKey secureDataKey = null;
        IEncryptedArchiveKey secureDataKeyQA = null;

        if (privatePassword) {
            // to create a ArchiveKey V1 use the decrypted dataKey
            final ArchiveDataKeys keys = getApp().getRuntime().run(new ArchiveDataKeysGetApiCmd());
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeyEncryptor passwordBasedEncryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback,
                dataPassword);

            secureDataKey = passwordBasedEncryptor.encrypt(keys.getDataKey());

            // only update the question/answer archive key if a question is supplied
            if (StringUtils.isNotBlank(dataQuestion)) {
                // create a secure dataKey object using the question/answer
                final IArchiveKeyEncryptor recoveryBasedEncryptor = factory.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback,
                    dataQuestion,
                    dataAnswer);

                secureDataKeyQA = recoveryBasedEncryptor.encrypt(keys.getDataKey());
            }
        }

        CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(secureDataKey, secureDataKeyQA);

        // send to cpc
        app.getPeer()
            .sendRequest(cpc,
                cpcMsg,
                new Object[]{uiSessionId,
                    type,
                    secureDataKey,
                    secureDataKeyQA,
                    customDataKey});
    }

    /**
     * Returns true for a null message and for partial updates. A full reset passes only if every
     * computer's user is present and both this computer and the CPC appear; destinations missing
     * from the network only cause warnings.
     */
    public static boolean validateSocialNetwork(CPCSocialNetworkChangedMessage msg, Optional<ServiceConfig> config) {
        if (msg == null) {
            return true;
        }

        if (!msg.isReset()) {
            // partial updates can proceed
            return true;
        }

        Set<Integer> userIds = new HashSet<Integer>();
        Collection<User> users = msg.getUsers();
        Collection<Computer> computers = msg.getComputers();

        Set<Long> computerIds = new HashSet<Long>();

        for (User u : users) {
            userIds.add(u.getUserId());
        }

        for (Computer computer : computers) {
            computerIds.add(computer.getGuid());
        }

        // loop through the whole social network first
        // check to make sure all computers are part of a valid user
        // also make sure that my computer and the cpc are part of the social network
        boolean cpcComputerExists = false;
        boolean myComputerExists = false;
        // For example, a reset containing a computer with user id 7 but no user 7 fails at once,
        // and the users and computers are logged.
        for (Computer c : computers) {
            // check to see that the computer has a valid userId
            if (!userIds.contains(c.getUserId())) {
                DebugException e = new DebugException("Invalid social " + "network, missing user " + c.getUserId() + " for " + "computer " +
                    c.getGuid());
                log.warn(e.toString(), e);
                SocialNetworkModel.log(users, computers);
                return false;
            }
            if (c.isSelf()) {
                myComputerExists = true;
            }
            if (c.isCpc()) {
                cpcComputerExists = true;
            }
        }
        if (!myComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing my computer.");
            log.warn(e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }
        if (!cpcComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing authority computer.");
            log.warn(e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        // warn about backup set destinations that are missing from the social network
        if(config.isPresent()) {
            List<BackupSetConfig> sets = config.get().serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                List<DestinationConfig> destinations = set.destinations.values();
                for (DestinationConfig destination : destinations) {
                    if (!computerIds.contains(destination.getId())) {
                        log.warn("Backup set {} has a destination, {}, which is no longer in its social network. This may happen when a destination is no longer available.",
                            set.getId()
                            , destination.getId());
                        if (log.isDebugEnabled()) {
                            SocialNetworkModel.log(users, computers);
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void log() {
        super.log();
        // Adds the CPC login state to the base class's log output.
        log.info("PeerController.isCPCLoggedIn={}", isCPCLoggedIn());
    }

    @VisibleForTesting
    enum ConnectAnswer {
        NO_NO_REASON_TO(false),
        YES_SELF(true),
        YES_AUTHORITY(true),
        YES_CHILD(true),
        YES_TARGET(true),
        YES_RESTORE(true),
        YES_PROVIDER_AUTHORITY(true);

        private final boolean connectable;

        private ConnectAnswer(final boolean connectable) {
            this.connectable = connectable;
        }

        public boolean isConnectable() {
            return connectable;
        }
    }

    /**
     * Updates the blocked state of the session to the given remote computer.
     *
     * @return whether the session is blocked
     */
    public boolean updateConnectionModifiers(long remoteGuid) {
        // Returns false without changes when this service is not authorized, or when the peer, its
        // session or the session's local address is missing.
        final IServiceModel model = DependencyInjectionBridge.getDependency(IServiceModel.class);
        if (!model.isAuthorized()) {
            return false;
        }
        boolean blocked = false;
        RemotePeer rp = getRemotePeer(remoteGuid);
        if (rp == null) {
            return false;
        }

        ISession s = rp.getSession();
        if (s == null) {
            return false;
        }

        Location localLocation = s.getLocalLocation();
        String address = localLocation != null ? localLocation.getAddress() : null;
        if (address == null) {
            return false;
        }

        boolean sessionModified = false;

        // The blocklist is checked only on Windows and Mac. On other systems blocked stays false
        // and the session's flag is left as it is.
        if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
            final NetworkBlocklist networkBlocklist = DependencyInjectionBridge.getDependency(NetworkBlocklist.class);
            blocked = networkBlocklist.isBlocked(ComputerGuid.of(remoteGuid), address);

            // Only a change in state is applied. For example, a session marked blocked whose
            // address is no longer on the list is cleared, a SessionBlocklistStatusUpdatedEvent
            // with false is posted, and the backup selector is woken with BackupReady.
            if (blocked != s.isBlacklisted()) {
                String noLonger = blocked ? "" : "no longer ";
                log.info("Session {}blocked. remoteGuid={}, localLocation={}", noLonger, remoteGuid, localLocation);
                s.setBlacklisted(blocked);
                sessionModified = true;
                getApp().getEventBus().post(new SessionBlocklistStatusUpdatedEvent(s.getSessionId(), blocked));
            }
        }

        if (sessionModified) {
            getApp().getBackupController().wakeupSelector(WakeupCode.BackupReady);
        }

        return blocked;
    }

    /**
     * Updates the connection modifiers of every known peer.
     */
    public void updateAllConnectionModifiers() {
        // Does nothing when the peer layer is absent. Null entries in the peer list are skipped.
        if (getPeer() == null) {
            return;
        }
        log.trace("Updating network connection modifiers.");
        List<RemotePeer> peers = getPeer().getPeerGroup()
            .getPeers();
        for (RemotePeer p : peers) {
            if (p != null) {
                updateConnectionModifiers(p.getGuid());
            }
        }
    }

    @Override
    public void reconnectAll() {
        log.debug("Reconnect all peers asynchronously while not authorizing.");
        // Runs the base reconnect through Authorizer's async runner and returns at once. Failures
        // are only logged, so callers are not told when it fails.
        Authorizer.runAsync(() -> super.reconnectAll())
            .exceptionally(ex -> {
                log.warn("Failed to reconnect all peers", ex);
                return null;
            });
    }
}
