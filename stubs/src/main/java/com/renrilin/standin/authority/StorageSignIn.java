// Authority server stand-in: a device's sign-in on a connection to the second storage server, from the login keys the stand-in issued.
package com.renrilin.standin.authority;

import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.google.protobuf.Message;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/**
 * The storage server is of the agent's own version. A device signs in with the login key the stand-in last issued
 * it, under the guid it identified itself with: through the storage version and login requests, where a login with
 * any other key is refused by closing the connection, or through the legacy slave version message, whose answer
 * says whether the device is authorized. The storage server keeps and serves backups only on a connection whose
 * device signed in. Where a second storage server holds the backups, the authority's connection signs in the device's
 * backup client for the authority, holding no backups.
 */
final class StorageSignIn {

    private static final Logger log = LoggerFactory.getLogger(StorageSignIn.class);

    private final AuthorityState state;
    private boolean signedIn;

    StorageSignIn(AuthorityState state) {
        this.state = state;
    }

    HandshakeMessage.StorageVersionResponse version(HandshakeMessage.StorageVersionRequest request) {
        return HandshakeMessage.StorageVersionResponse.newBuilder().setVersion(request.getVersion()).build();
    }

    /**
     * The answer to a login with the issued key; none to any other, whose connection is closed.
     */
    HandshakeMessage.StorageLoginResponse login(long deviceGuid, HandshakeMessage.StorageLoginRequest request, Closeable connection)
            throws IOException {
        if (issued(deviceGuid, request.getLoginKey().toByteArray())) {
            return HandshakeMessage.StorageLoginResponse.getDefaultInstance();
        }
        connection.close();
        return null;
    }

    /**
     * On the authority's connection: the backup client of a device that holds a login key the stand-in issued is
     * connected; none is answered otherwise.
     */
    Message connect(long deviceGuid, ProtoWrapper request, BackupConnectMessages.BackupClientV3ConnectMessage m, Storage.Sender sender)
            throws IOException {
        final boolean issued = state.device(deviceGuid).loginKey != null;
        log.info("Backup client sign-in of {} at the authority: {}", deviceGuid, issued ? "authorized" : "refused, no login key issued");
        return issued ? Storage.connect(request, m, sender) : null;
    }

    CPCSlaveVersionResponseMessage slaveVersion(long deviceGuid, CPCSlaveVersionMessage request) {
        final boolean authorized = issued(deviceGuid, request.getLoginKey() == null ? null : request.getLoginKey().getRawKey());
        return new CPCSlaveVersionResponseMessage(request.getVersion(), authorized, null, null, null);
    }

    /**
     * Whether the device's last sign-in on this connection was with its issued key.
     */
    boolean signedIn() {
        return signedIn;
    }

    private boolean issued(long deviceGuid, byte[] loginKey) {
        final IArchiveKey issued = state.device(deviceGuid).loginKey;
        signedIn = issued != null && Arrays.equals(issued.getRawKey(), loginKey);
        log.info("Storage sign-in of {}: {}", deviceGuid, signedIn ? "authorized" : "refused, a login key it was not issued");
        return signedIn;
    }
}
