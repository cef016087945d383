package com.ixlatra.common;

import com.google.gson.JsonObject;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.Serializer;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * A computer of the social network: this device, the authority, a destination or another device of
 * the account, with its address and its roles.
 */
public class Computer implements IComputer, Serializable {

    private static final long serialVersionUID = 1L;

    /** Key of the public (secondary) address in the properties. */
    private static final String PUBLIC_ADDRESS = "PA";

    private long guid;
    private Long parentGuid;
    private Long previousGuid;
    private Long authorityGuid;
    private Long providerAuthorityGuid;
    private Long destinationGuid;
    private Long nodeGuid;
    private String name;
    private String osHostname;
    private String serialNumber;
    private String address;
    private int port;
    private int userId;
    private X509PublicKey transportPublicKey;
    private boolean transportPublicKeyRequestable;
    private IDigestValue dataKeyChecksum;
    private ArchiveType defaultArchiveType = ArchiveType.ARCHIVE_V3;
    private long offeredBytesOnTarget;
    private final Properties properties = new Properties();

    private boolean self;
    private boolean own;
    private boolean cpc;
    private boolean source;
    private boolean target;
    private boolean availableTarget;
    private boolean restoreServer;
    private boolean storageServer;
    private boolean providerAuthority;
    private boolean providerDestination;
    private boolean placeholder;
    private boolean deleted;
    private boolean blocked;

    private long connectedTimeInMillis;
    private DisconnectedCode disconnectedCode = DisconnectedCode.NONE;
    private long reconnectTime;
    private boolean blacklisted;

    public Computer(long guid) {
        this.guid = guid;
    }

    public Computer(long guid, ILocation location) {
        this(guid);
        if (location != null) {
            this.address = location.getAddress();
            this.port = location.getPort();
        }
    }

    public static long generateId() {
        return UniqueId.generateId();
    }

    @Override
    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public boolean isChild() {
        return parentGuid != null;
    }

    public Long getPreviousGuid() {
        return previousGuid;
    }

    public Long getAuthorityGuid() {
        return authorityGuid;
    }

    public void setAuthorityGuid(long authorityGuid) {
        this.authorityGuid = authorityGuid;
    }

    /**
     * Whether this computer's own guid is the guid of its authority cluster.
     */
    public boolean isAuthorityGuid() {
        return authorityGuid != null && authorityGuid == guid;
    }

    public Long getProviderAuthorityGuid() {
        return providerAuthorityGuid;
    }

    public void setProviderAuthorityGuid(long providerAuthorityGuid) {
        this.providerAuthorityGuid = providerAuthorityGuid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public Long getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(Long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return StringUtils.isNotBlank(name);
    }

    public String getDisplayName() {
        if (hasName()) {
            return name;
        }
        return StringUtils.isNotBlank(osHostname) ? osHostname : Long.toString(guid);
    }

    public String getOsHostname() {
        return osHostname;
    }

    public void setOsHostname(String osHostname) {
        this.osHostname = osHostname;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Takes a host or a host:port; a port given here replaces the current one.
     */
    public void setAddress(String address) {
        final int colon = address != null ? address.lastIndexOf(':') : -1;
        if (colon > 0 && StringUtils.isNumeric(address.substring(colon + 1))) {
            this.address = address.substring(0, colon);
            this.port = Integer.parseInt(address.substring(colon + 1));
        } else {
            this.address = address;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFullAddress() {
        return address == null ? null : (port > 0 ? address + ":" + port : address);
    }

    public boolean isFullAddressValid() {
        return StringUtils.isNotBlank(address) && port > 0;
    }

    public String getPublicAddress() {
        return properties.getProperty(PUBLIC_ADDRESS);
    }

    public void setPublicAddress(String publicAddress) {
        if (StringUtils.isBlank(publicAddress)) {
            properties.remove(PUBLIC_ADDRESS);
        } else {
            properties.setProperty(PUBLIC_ADDRESS, publicAddress);
        }
    }

    /**
     * The location to connect to this computer at, with its transport key; null without an address.
     */
    public SecurePeerLocation getLocation() {
        if (address == null) {
            return null;
        }
        final SecurePeerLocation location = new SecurePeerLocation(guid, new Location(getFullAddress()));
        location.setTransportPublicKey(transportPublicKey);
        location.setTransportPublicKeyRequestable(transportPublicKeyRequestable);
        return location;
    }

    /**
     * The public address as a location; null when there is none.
     */
    public PeerLocation getPublicLocation() {
        final String publicAddress = getPublicAddress();
        return publicAddress == null ? null : new SecurePeerLocation(guid, new Location(publicAddress));
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public IDigestValue getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public void setDataKeyChecksum(IDigestValue dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    /**
     * A server's default archive type; a computer that isn't a server (another device, a folder archive) holds version 1
     * archives.
     */
    public ArchiveType getDefaultArchiveType() {
        return isServer() ? defaultArchiveType : ArchiveType.ARCHIVE_V1;
    }

    public long getOfferedBytesOnTarget() {
        return offeredBytesOnTarget;
    }

    public void setOfferedBytesOnTarget(long offeredBytesOnTarget) {
        this.offeredBytesOnTarget = offeredBytesOnTarget;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isOwn() {
        return own;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }

    @Override
    public boolean isCpc() {
        return cpc;
    }

    public void setCpc(boolean cpc) {
        this.cpc = cpc;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        this.target = target;
    }

    public boolean isAvailableTarget() {
        return availableTarget;
    }

    public void setAvailableTarget(boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    public boolean isRestoreServer() {
        return restoreServer;
    }

    public void setRestoreServer(boolean restoreServer) {
        this.restoreServer = restoreServer;
    }

    public boolean isStorageServer() {
        return storageServer;
    }

    public void setStorageServer(boolean storageServer) {
        this.storageServer = storageServer;
    }

    /**
     * An authority or a storage server, as opposed to another endpoint.
     */
    public boolean isServer() {
        return cpc || storageServer;
    }

    public boolean isProviderAuthority() {
        return providerAuthority;
    }

    public void setProviderAuthority(boolean providerAuthority) {
        this.providerAuthority = providerAuthority;
    }

    public boolean isProviderDestination() {
        return providerDestination;
    }

    public void setProviderDestination(boolean providerDestination) {
        this.providerDestination = providerDestination;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public long getConnectedTimeInMillis() {
        return connectedTimeInMillis;
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        this.connectedTimeInMillis = connectedTimeInMillis;
    }

    public boolean isConnected() {
        return connectedTimeInMillis > 0;
    }

    public DisconnectedCode getDisconnectedCode() {
        return disconnectedCode == null ? DisconnectedCode.NONE : disconnectedCode;
    }

    public void setDisconnectedCode(DisconnectedCode disconnectedCode) {
        this.disconnectedCode = disconnectedCode;
    }

    public void setReconnectTime(long reconnectTime) {
        this.reconnectTime = reconnectTime;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    /**
     * The computer as one token of a legacy message.
     */
    public String toProperty() {
        try {
            return Base64.getEncoder().encodeToString(Serializer.toBytes(this));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write computer " + guid, e);
        }
    }

    /**
     * Reads a token written by toProperty; null when it is not one.
     */
    public static Computer fromProperty(String property) {
        try {
            final Object o = Serializer.fromBytes(Base64.getDecoder().decode(property));
            return o instanceof Computer ? (Computer) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * What the UI shows of the computer, as JSON text; keys and addresses stay out.
     */
    public String toJSONString() {
        final JsonObject j = new JsonObject();
        j.addProperty("guid", guid);
        j.addProperty("name", getDisplayName());
        j.addProperty("osHostname", osHostname);
        j.addProperty("userId", userId);
        j.addProperty("parentGuid", parentGuid);
        j.addProperty("self", self);
        j.addProperty("own", own);
        j.addProperty("cpc", cpc);
        j.addProperty("source", source);
        j.addProperty("target", target);
        j.addProperty("availableTarget", availableTarget);
        j.addProperty("child", isChild());
        j.addProperty("deleted", deleted);
        j.addProperty("blocked", blocked);
        j.addProperty("connected", isConnected());
        j.addProperty("connectedTimeInMillis", connectedTimeInMillis);
        j.addProperty("disconnectedCode", getDisconnectedCode().name());
        j.addProperty("reconnectTime", reconnectTime);
        return j.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[guid=" + guid + ", name=" + name + ", address=" + getFullAddress()
                + ", userId=" + userId + ", self=" + self + ", cpc=" + cpc + ", target=" + target + ", source=" + source + "]";
    }
}
