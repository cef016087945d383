/*
 * Decides whether a connection to a remote computer at a given address should be blocked. The
 * decision rests on the local network interface that owns the address and on whether the network
 * is metered. isBlocked never blocks on Linux. Otherwise it looks up the interface through
 * ClientNetwork, checks the configured interface-name exclusion patterns first and the
 * metered-network setting second. A missing interface or any exception leads to "allowed".
 */
package com.ixlatra.common.net;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.ClientNetwork;
import com.renrilin.os.ICPNative;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.net.NetworkInterface;

import javax.inject.Inject;

public class NetworkBlocklist {

    private static final Logger log = LoggerFactory.getLogger(NetworkBlocklist.class, "NetworkBlocklist:: ");

    /**
     * Defaults to false, so metered networks are blocked only after this general setting is turned
     * on.
     */
    static final BooleanSetting BLOCK_ON_METERED_NETWORKS = new BooleanSetting("device_network_blockOnMeteredNetworks", false);

    private final ServiceConfigService configService;
    private final ICPNative nativeHelper;
    private final ClientNetwork network;
    private final ISettingsManager settingsManager;

    @Inject
    public NetworkBlocklist(ServiceConfigService configService, ICPNative nativeHelper, ClientNetwork network, ISettingsManager settingsManager) {
        this.configService = configService;
        this.nativeHelper = nativeHelper;
        this.network = network;
        this.settingsManager = settingsManager;
    }

    /**
     * Returns true only when an interface is found for the address and either check matches. For
     * example, a matching exclude pattern blocks the connection without ever querying metered
     * state.
     */
    public boolean isBlocked(ComputerGuid remoteGuid, String address) {
        if (SystemProperties.isOs(Os.Linux)) {
			log.debug("ALLOWED {}, we never block on Linux.", remoteGuid);
			return false;
		}

        // Strip the interface suffix of an IPv6 address; only the address is needed to find a NetworkInterface.
        String simpleAddress = address.contains("%") ? address.substring(0, address.indexOf("%")) : address;

        try {
            NetworkInterface ni = network.getNetworkInterfaceForAddress(simpleAddress);
            if (ni == null) {
                log.debug("ALLOWED {}, no network interface for address={}", remoteGuid, address);
				return false;
            }

            // The || short-circuits, so the metered check and its native call run only when the
            // name check did not match.
            if (isNetworkExcludedByName(remoteGuid, ni) || isMeteredNetworkExcluded()) {
				return true;
			}

            log.debug("ALLOWED {}, no matching exclude  (address={}, interface={})", remoteGuid, address, ni.getName());
        } catch (Exception e) {
            // Any exception from the lookup or from either check is logged and falls through to
            // return false, so errors never block a connection.
            log.warn("ALLOWED {}, error (address={})", remoteGuid, address, e);
        }

        return false;
    }

    private boolean isNetworkExcludedByName(ComputerGuid remoteGuid, NetworkInterface ni) {
        String niName = ni.getName();
        String niDisplayName = ni.getDisplayName();

        // The pattern list is fetched from the config service on every call rather than kept in
        // this class.
        OsPatternList networkInterfacesExcludes = configService.getConfig().serviceBackup.networkInterfacesExcluded.getValue();
        // A match on either the short name or the display name is enough to exclude the interface.
        boolean excluded = networkInterfacesExcludes.match(niName) || networkInterfacesExcludes.match(niDisplayName);
        if (excluded) {
            log.info("BLOCKED {} by network interface name (interfaceName={}, interfaceDisplayName={}, excludes={})", remoteGuid, niName, niDisplayName, networkInterfacesExcludes);
            return true;
        }

        log.debug("Not blocked by network interface name (interfaceName={}, interfaceDisplayName={}, excludes={}, remoteGuid={})", niName, niDisplayName, networkInterfacesExcludes,
                remoteGuid);
        return false;
    }

    private boolean isMeteredNetworkExcluded() {
        boolean excludeWhenMetered = settingsManager.getGeneralSetting(BLOCK_ON_METERED_NETWORKS);
        boolean isMeteredNetwork = nativeHelper.isMeteredNetwork();
        // Both conditions are required: a metered network with the setting off, or the setting on
        // while unmetered, is not blocked.
        if (isMeteredNetwork && excludeWhenMetered) {
            log.info("Blocked by metered network", new Object[0]);
            return true;
        }

        log.debug("Not blocked by metered network. excludeWhenMetered={}, isMeteredNetwork={}", excludeWhenMetered, isMeteredNetwork);
        return false;
    }

}
