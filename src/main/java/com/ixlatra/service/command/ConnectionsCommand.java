/*
 * Builds a plain-text report of every peer in the peer group and returns it as the command result.
 * For each peer it writes the GUID, the known computer's display name and role tags, and the
 * connection state and layer. It then writes either the session details and connection age or the
 * time since the last attempt, and for non-direct connections it adds the address generator's
 * connection plan. All helpers append to the one StringBuilder passed down from execute.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.peer.PeerAddressGenerator;
import com.renrilin.messaging.peer.PeerConnectionStateSnapshot;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.peer.TargetAndProxyLocation;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.Time;
import com.google.common.net.HostAndPort;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class ConnectionsCommand extends AServiceCommand {
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();

        List<RemotePeer> peers = app.getPeer().getPeerLayer().getPeerGroup().getPeers();

        dumpConnectionInfoForPeers(peers, stringBuilder);

        result.setResult(stringBuilder.toString());
    }

    private void dumpConnectionInfoForPeers(List<RemotePeer> peers, StringBuilder stringBuilder) {
        for (RemotePeer remotePeer : peers) {
            // Takes one snapshot per peer; the newline appended after each block leaves an empty
            // line between peers.
            dumpRemotePeerInfo(remotePeer.getSnapshot(), stringBuilder);
            stringBuilder.append('\n');
        }
    }

    private void dumpRemotePeerInfo(RemotePeer.Snapshot snapshot, StringBuilder stringBuilder) {
        stringBuilder.append(snapshot.getGuid());
        // A peer unknown to the social model prints only its GUID, directly followed by the state
        // parenthesis.
        Computer computer = app.getModel().getSocial().getComputer(snapshot.getGuid());
        if (computer != null) {
            stringBuilder.append('/').append(computer.getDisplayName())
                    .append(getType(computer))
                    .append(' ');
        }
        dumpConnectionInfo(snapshot.getConnectionSnapshot(), stringBuilder);
    }

    /**
     * Joins one tag for each role that holds, so a server that is also a source gives "/SVR/SRC";
     * with no role the tag is "/PEER".
     */
    private String getType(Computer computer) {
        StringBuilder stringBuilder = new StringBuilder();
        if (computer.isSelf()) {
            stringBuilder.append("/SELF");
        }

        if (computer.isServer()) {
            stringBuilder.append("/SVR");
        }

        if (computer.isCpc()) {
            stringBuilder.append("/CPC");
        }

        if (computer.isAuthorityGuid()) {
            stringBuilder.append("/AUTH");
        }

        if (computer.isChild()) {
            stringBuilder.append("/CHLD");
        }

        if (computer.isSource()) {
            stringBuilder.append("/SRC");
        }

        if (computer.isAvailableTarget()) {
            stringBuilder.append("/TGT");
        }

        if (computer.isRestoreServer()) {
            stringBuilder.append("/RSTR");
        }

        if (computer.isProviderAuthority()) {
            stringBuilder.append("/PRVDR");
        }

        if (stringBuilder.length() == 0) {
            stringBuilder.append("/PEER");
        }

        return stringBuilder.toString();
    }

    private void dumpConnectionInfo(PeerConnectionStateSnapshot snapshot, StringBuilder stringBuilder) {
        // The first line has the form "(state->layer)".
        stringBuilder.append('(').append(snapshot.getConnectedState())
                .append("->").append(snapshot.getLayerName()).append(")\n");

        Optional<ISession.Snapshot> sessionSnapshot = snapshot.getSessionSnapshot();

        // When the peer is connected but the session or its remote address is absent, the
        // Connected To and SSL lines are skipped and only the duration follows.
        if (snapshot.isConnected()) {
            if (sessionSnapshot.isPresent()) {
                ISession.Snapshot session = sessionSnapshot.get();
                Optional<HostAndPort> remoteHostAndPort = session.getRemoteHostAndPort();
                if (remoteHostAndPort.isPresent()) {
                    String connectedToAddress = remoteHostAndPort.get().toString();
                    // The optional acceptor flag maps true to Acceptor, false to Initiator and
                    // empty to unknown.
                    String connectedToDirection = session.isAcceptor()
                            .map(a -> a ? " (Acceptor)" : " (Initiator)")
                            .orElse(" (unknown)");

                    stringBuilder.append("  Connected To: ");
                    stringBuilder.append(connectedToAddress);
                    stringBuilder.append(connectedToDirection);

                    Optional<INetworkChannel.SslSnapshot> optionalSslSnapshot = session.getSslSnapshot();
                    if (optionalSslSnapshot.isPresent()) {
                        INetworkChannel.SslSnapshot sslSnapshot = optionalSslSnapshot.get();
                        stringBuilder.append('\n');
                        stringBuilder.append("  SSL: ");
                        // Each missing SSL field prints a placeholder ending in a question mark
                        // instead of null.
                        stringBuilder.append(ObjectUtils.defaultIfNull(sslSnapshot.getSSLProvider(), "Provider?"));
                        stringBuilder.append('/');
                        stringBuilder.append(ObjectUtils.defaultIfNull(sslSnapshot.getSSProtocol(), "Protocol?"));
                        stringBuilder.append('/');
                        stringBuilder.append(ObjectUtils.defaultIfNull(sslSnapshot.getSSLCipher(), "Cipher?"));
                    }

                    stringBuilder.append('\n');
                }
            }

            if (snapshot.getConnectedTime().isPresent()) {
                // Elapsed time is now minus the connect time in milliseconds, written in words
                // with leading and trailing zero units dropped, so 3,600,000 ms prints "1 hour".
                stringBuilder.append("  Connection Duration: ")
                        .append(DurationFormatUtils.formatDurationWords(Time.getNowInMillis() - snapshot.getConnectedTime().get(), true, true));
            } else {
                stringBuilder.append("  Connection Duration: unknown");
            }
        } else {
            // A peer that was never attempted shows "Never".
            String lastConnectionAttempt = snapshot.getLastConnectionAttempt()
                    .map(lca -> DurationFormatUtils.formatDurationWords(Time.getNowInMillis() - lca, true, true))
                    .orElse("Never");
            stringBuilder.append("  Time Since Last Connection Attempt: ").append(lastConnectionAttempt);
        }

        // Ends the duration or last-attempt line, which is written without its own newline.
        stringBuilder.append('\n');

        if (!snapshot.isDirect()) {
            PeerAddressGenerator.Snapshot addressGenSnapshot = snapshot.getAddressGenSnapshot();
            LocalDateTime addressGenBuildTime = addressGenSnapshot.getBuildTime();
            // a connection made back to us by the peer may leave our pointer invalid, so the pointer is
            // shown only when the addressGen was built before we connected and we did not accept the session
            boolean showCurrent = snapshot.getConnectedTime().map(Time::toLocalDateTime).map(addressGenBuildTime::isBefore).orElse(true)
                    && sessionSnapshot.map(s -> !s.isAcceptor().orElse(false)).orElse(true);

            // A missing connect time or an unknown acceptor flag both count toward showing the
            // pointer, while a session we accepted, or a plan built after connecting, hides it.
            dumpAddressGenInfo(addressGenSnapshot, showCurrent, stringBuilder);
        }
    }

    /**
     * Lists every planned target and marks at most the entry at the current index when allowed;
     * both prefixes are twelve characters wide, so the addresses line up.
     */
    private void dumpAddressGenInfo(PeerAddressGenerator.Snapshot snapshot, boolean showCurrentPointer,
                                    StringBuilder stringBuilder) {
        List<TargetAndProxyLocation> locationPairs = snapshot.getLocationPairs();
        stringBuilder.append("  Connection Plan (").append(snapshot.getBuildReason()).append(" ; ")
                .append(snapshot.getBuildTime()).append("):\n");

        if (!showCurrentPointer) {
            stringBuilder.append("    * Cannot show current pointer *\n");
        }

        for (int i = 0; i < locationPairs.size(); i++) {
            stringBuilder.append(((i == snapshot.getCurrentIndex()) && showCurrentPointer) ? "   current->" : "            ");
            TargetAndProxyLocation locationPair = locationPairs.get(i);
            PeerLocation targetLocation = locationPair.getTargetLocation();
            stringBuilder.append(targetLocation.getFullAddress());
            // When the resolved host differs from the unresolved one, both are shown as
            // resolved/unresolved.
            String actualTargetHost = HostAndPortUtil.getHostText(targetLocation.getFullAddress());
            String unresolvedTargetHost = HostAndPortUtil.getHostText(locationPair.getUnresolvedTarget());
            if (!actualTargetHost.equals(unresolvedTargetHost)) {
                stringBuilder.append("/" + unresolvedTargetHost);
            }
            // A proxied entry shows the proxy as host:port; any other entry says direct.
            if (locationPair.isProxied()) {
                stringBuilder.append(" using proxy at ")
                        .append(HostAndPortUtil.from(locationPair.getProxyAddress().getHost(), locationPair.getProxyAddress().getPort()));
            } else {
                stringBuilder.append(" direct");
            }
            stringBuilder.append('\n');
        }
    }
}
