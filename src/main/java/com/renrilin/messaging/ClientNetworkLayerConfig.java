/*
 * Client-side network layer configuration: it turns server-side options off, reads thread counts
 * and the NIO outbound switch from messaging settings, and takes the DSCP traffic class from a
 * supplier. Super-peer thread counts are unsupported and throw.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.network.ANetworkLayerConfig;
import com.renrilin.messaging.network.NetworkLayerOptions;
import com.renrilin.messaging.network.sabre.SabreNetworkLayerOptions;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.IntSetting;

import java.util.function.Supplier;

public class ClientNetworkLayerConfig extends ANetworkLayerConfig {

    /**
     * Asked on every call, so a changed supplied value takes effect without rebuilding this
     * config.
     */
    private final Supplier<Integer> dscp;

    public ClientNetworkLayerConfig(IMessagingSettingProvider settingProvider,
                                    NetworkLayerOptions networkLayerOptions,
                                    SabreNetworkLayerOptions sabreOptions,
                                    Supplier<Integer> dscp) {
        super(settingProvider, networkLayerOptions, sabreOptions);
        this.dscp = dscp;
    }

    /**
     * Defaults used when the setting has no stored value: 8 maximum and 2 minimum peer threads,
     * NIO outbound off.
     */
    private static final IntSetting MDE_EXECUTOR_THREADS_MAX = new IntSetting("c42.messaging.mde.peer_threads_max", 8);
    private static final IntSetting MDE_EXECUTOR_THREADS_MIN = new IntSetting("c42.messaging.mde.peer_threads_min", 2);
    private static final BooleanSetting NIO_OUTBOUND_ENABLED = new BooleanSetting("c42.messaging.nio.outgoing_client_enabled", false);

    @Override
    public boolean shouldRemoveDisconnectedEndpoints() {
        // Disconnected endpoints stay registered on the client.
        return false;
    }

    @Override
    public boolean getSabreListeningEnabled() {
        return false;
    }

    @Override
    public int getSabreTrafficClassDSCP() {
        // Calls the supplier twice; a null result maps to DSCP 0.
        return dscp.get() != null ? dscp.get() : 0;
    }

    @Override
    public int getMDEMaxBackupMessagingThreads() {
        // Unused on the client.
        return 0;
    }

    @Override
    public int getMDEPeerMaxThreads() {
        // The setting's Integer is unboxed here; with ClientMessagingSettingProvider a missing
        // value becomes the default 8.
        return this.settingProvider.fetchSetting(MDE_EXECUTOR_THREADS_MAX);
    }

    @Override
    public int getMDEPeerMinThreads() {
        return this.settingProvider.fetchSetting(MDE_EXECUTOR_THREADS_MIN);
    }

    @Override
    public int getMDESuperPeerMaxThreads() {
        // This is not used on the agent.
        throw new UnsupportedOperationException("Super-peer not used on agent");
    }

    @Override
    public int getMDESuperPeerMinThreads() {
        // This is not used on the agent.
        throw new UnsupportedOperationException("Super-peer not used on agent");
    }

    @Override
    public boolean getNioListeningEnabled() {
        // The agent never listens on NIO.
        return false;
    }

    @Override
    public boolean getNioOutboundEnabled() {
        // With ClientMessagingSettingProvider, outbound NIO stays off unless the setting is stored
        // as true.
        return this.settingProvider.fetchSetting(NIO_OUTBOUND_ENABLED);
    }
}
