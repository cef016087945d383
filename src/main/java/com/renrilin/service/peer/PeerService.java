/*
 * Guava idle service that fronts a PeerController: most public methods delegate to it, unwrapping
 * ComputerGuid keys to primitives, so setPeerController must run before any of them. While
 * running, it listens on the event bus for two events. A settings update that changes the
 * prefer-IPv4 network setting runs an update command and triggers a lifecycle restart. A
 * PeerReadyEvent for an authority peer stores the authority's current primary and secondary
 * addresses as a persisted fallback entry. Agents added through addRegularAgent are also started
 * on every session already open.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.IComputer;
import com.ixlatra.service.AuthorityFallback;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.IUniversalAgent;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.NetworkLayerSetting;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.dscp.PreferIP4UpdateCmd;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

@Singleton
public class PeerService extends AbstractIdleService implements IUniversalService {
    private static final Logger log = LoggerFactory.getLogger(PeerService.class);
    /**
     * Storage key read as the current prefer-IPv4 state; a missing value counts as false.
     */
    public static final String PREFER_IP4_STORAGE_KEY = "device_network_dscp_preferIP4";

    /**
     * Added to the peer layer only when setPeerController is called with addUniversalAgents true.
     */
    @Inject
    private Set<IUniversalAgent> universalAgents;
    @Inject
    private UniversalStorageService storage;
    @Inject
    private IClientRuntime runtime;
    @Inject
    private IServiceModel serviceModel;
    @Inject
    private IServiceLifecycle lifecycle;
    @Inject
    EventBus eventBus;

    /**
     * Set only by setPeerController and null until then, so every delegating method below depends
     * on that call having happened.
     */
    private PeerController peer;

    @Override
    protected void startUp() throws Exception {
        // Registering here ties the @Subscribe handlers to the running period; shutDown
        // unregisters them.
        eventBus.register(this);
        log.info("STARTED {} ", this.getClass().getSimpleName());
    }

    /**
     * Registers the agent with the peer layer, then calls sessionStartUp for each session the peer
     * group already holds, so an agent added after connections exist still hooks into them. A
     * duplicate agent surfaces as a RuntimeException wrapping AgentExistsException. If one
     * session's start-up fails, the wrapped exception escapes the forEach, later sessions are
     * skipped and the agent stays registered.
     */
    public void addRegularAgent(IPeerAgent agent) {
        try {
            log.debug("addAgent - {}", agent.getClass().getSimpleName());
            peer.getPeerLayer().addRegularAgent(agent);
        } catch (AgentExistsException e) {
            throw new RuntimeException(e);
        }

        Collection<ISession> sessions = peer.getPeerLayer().getPeerGroup().getAllSessions();
        sessions.forEach(session -> {
            try {
                agent.sessionStartUp(session);
            } catch (AgentStartUpException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    protected void shutDown() throws Exception {
        eventBus.unregister(this);
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    @Subscribe
    public void handleSettingsEvent(SettingsUpdateNotification event) {
        handlePreferIP4SettingNotification(event);
    }

    private void handlePreferIP4SettingNotification(SettingsUpdateNotification event) {
        final SettingValue value = event.getUpdatedGeneralSettingForKey(NetworkLayerSetting.PREFER_IP4);
        if (value == null) {
            // not in this event, do nothing
            return;
        }
        // Example: nothing stored and the setting now true, so false differs from true and the
        // update command runs before the restart; stored true and setting true skips both.
        final boolean currentlyPreferIP4 = storage.getPropertyBoolean(PREFER_IP4_STORAGE_KEY).orElse(false);
        final boolean settingPreferIP4 = NetworkLayerSetting.PREFER_IP4.getValue(value.getValue());
        log.trace("DSCP:: Received {}   (currentlyPreferIP4={}, settingPreferIP4={})", value.getKeyName(),
            currentlyPreferIP4, settingPreferIP4);
        if (currentlyPreferIP4 != settingPreferIP4) {
            runtime.run(new PreferIP4UpdateCmd(settingPreferIP4));
            lifecycle.restart();
        } else {
            log.debug("DSCP:: Skip adjusting preferIPv4Stack, already set properly.");
        }
    }

    /**
     * PeerReadyEvent handler to capture authority connection details
     */
    @Subscribe
    public void onPeerReady(PeerReadyEvent authEvent) {
        // Exceptions are logged and swallowed, so a failure here, such as an unparsable address
        // from HostAndPort.fromString, never reaches the poster of the event.
        try {
            if (authEvent.getPeerConnectInfo().isAuthority()) {
                log.debug(
                        "Authority peer ready: Attempting to add CPC primary and secondary address to authority fallback list.");
                addCurrentlyConnectedAuthorityToFallbackList();

            }
        } catch (Exception e) {
            log.warn("Failed to handle peer ready event={}", authEvent, e);
        }
    }

    private void addCurrentlyConnectedAuthorityToFallbackList() {
        // Uses the controller's current authority peer, not the peer carried by the event.
        RemotePeer cpc = getAuthorityPeer();

        SecurePeerLocation primaryLocation = cpc.getPrimaryLocation();
        // Without a primary full address nothing is recorded; the secondary is optional.
        if (primaryLocation != null && primaryLocation.getFullAddress() != null) {
            HostAndPort primary = HostAndPort.fromString(primaryLocation.getFullAddress());

            HostAndPort secondary = null;
            String secondaryAddressAndPort = "";
            // The secondary stays null when there is no secondary location or its address is
            // blank. Example: a primary of host:port with no secondary location gives
            // AuthorityFallback(primary, null).
            if (cpc.getSecondaryLocation() != null)
                secondaryAddressAndPort = cpc.getSecondaryLocation().getFullAddress();
            if (StringUtil.isNotBlank(secondaryAddressAndPort))
                secondary = HostAndPort.fromString(secondaryAddressAndPort);

            AuthorityFallback fallback = new AuthorityFallback(primary, secondary);
            // Stamps the entry as just connected before it is added and the service model saved.
            fallback.updateLastConnectedTs();

            serviceModel.getFallbacks().addFallback(fallback);
            serviceModel.save();

            log.info(
                    "Successfully connected to authority with primaryAddress = {}, SecondaryAddress = {}, Adding addresses to the authority fallback list.",
                    fallback.getPrimary(), fallback.getSecondary());
        } else
            log.warn("Authority peer primary location details are undefined. RemotePeer = {}", cpc);

    }

    /**
     * Set the PeerController and optionally add the Universal Agents
     */
    @Deprecated
    public void setPeerController(PeerController peer, boolean addUniversalAgents) {
        // The controller is stored before agents are added because addRegularAgent reaches it
        // through this field; a null controller fails here with NullPointerException.
        this.peer = Objects.requireNonNull(peer);
        if (addUniversalAgents) {
            universalAgents.forEach(this::addRegularAgent);
        }
    }

    public PeerLayer getPeerLayer() {
        return peer.getPeerLayer();
    }

    /**
     * The authority peer is the controller's CPC connection; the authority methods below are thin
     * aliases for the CPC calls.
     */
    public RemotePeer getAuthorityPeer() {
        return peer.getCPC();
    }

    /**
     * Same call as isCPCLoggedIn.
     */
    public boolean isAuthorityAvailable() {
        return peer.isCPCLoggedIn();
    }

    public boolean sendRequestToAuthority(IRequestMessage message) {
        return peer.sendCPCRequest(message);
    }

    public RemotePeer connectAuthority(boolean evenIfDeauthorized) {
        return peer.connectCPC(evenIfDeauthorized);
    }

    public RemotePeer connectAuthority(boolean evenIfDeauthorized, long delay) {
        return peer.connectCPC(evenIfDeauthorized, delay);
    }

    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        return peer.sendMessage(recipient, message);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return peer.sendRequest(recipient, message);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        return peer.sendRequest(recipient, message, context);
    }

    public boolean isConnected(ComputerGuid guid) {
        return peer.isConnected(guid.asPrimitive());
    }

    public IComputer.DisconnectedCode getDisconnectedCode(ComputerGuid guid) {
        return peer.getDisconnectedCode(guid.asPrimitive());
    }

    public void connectAll() {
        peer.connectAll();
    }

    public void connect(ComputerGuid guid) {
        peer.connect(guid.asPrimitive());
    }

    public void reconnect(ComputerGuid guid) {
        // Reconnects without first requiring that the peer be disconnected.
        reconnect(guid, false);
    }

    public void reconnect(ComputerGuid guid, boolean onlyIfDisconnected) {
        peer.reconnect(guid.asPrimitive(), onlyIfDisconnected);
    }

    public void disconnect() {
        peer.disconnect();
    }

    public boolean disconnect(ComputerGuid guid) {
        return peer.disconnect(guid.asPrimitive());
    }

    public RemotePeer getRemotePeer(ComputerGuid uid) {
        return peer.getRemotePeer(uid.asPrimitive());
    }

    public boolean disconnectAndRemoveCPC() {
        return peer.disconnectAndRemoveCPC();
    }

    public boolean isCPCLoggedIn() {
        return peer.isCPCLoggedIn();
    }

    /**
     * Picks a local address in two steps and returns null when neither gives a usable one. The
     * peer layer's listen address wins unless it is blank or a wildcard bind address. Otherwise
     * the local end of the authority session is used unless it is blank or loopback. Example:
     * listening on the wildcard address with an authority session whose local end is a LAN address
     * returns that LAN address.
     */
    public String getLocalAddress() {
        final String address = Optional.ofNullable(getPeerLayer())
                .map(PeerLayer::getListenAddress)
                .orElse(null);
        if (StringUtils.isNotBlank(address) && !InetAddressUtil.isWildcardAddress(address)) {
            return address;
        }
        // Any null along the chain, from no authority peer to a session without a local location,
        // yields null here.
        final String localAddress = Optional.ofNullable(getAuthorityPeer())
                .map(RemotePeer::getSession)
                .map(ISession::getLocalLocation)
                .map(Location::getAddress)
                .orElse(null);
        if (StringUtils.isNotBlank(localAddress) && !InetAddressUtil.isLoopbackAddress(localAddress)) {
            return localAddress;
        }
        return null;
    }
}
