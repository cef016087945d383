package com.ixlatra.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.ixlatra.service.command.GetLogsCommand;
import com.renrilin.io.FileUtilityService;
import com.renrilin.messaging.ClientLegacyMessageIdMap;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log copy to the authority ("getlogs server"): the zip of the log folder is sent in chunks
 * to the authority peer, each message as the peer layer puts it on the wire, and the receiving side
 * of the same class puts the file back together; an unreachable authority and a missing zip are
 * reported in the command result. GetLogsCommand itself is not driven: before zipping it dumps the
 * whole running service (model, identity, backup clients) into the log.
 */
class CPCLogCopierTest {

    @TempDir
    Path dir;

    /** The authority as the device sees it: each message is encoded and decoded, then received. */
    private static final class Authority extends RemotePeer {
        final CPCLogCopier receiver;
        final ISession fromDevice;
        boolean connected = true;
        int sent;
        int failAt = -1;

        Authority(Path received) {
            super(null, new PeerLocation(4200, null, 0));
            receiver = new CPCLogCopier(received.toString());
            RemotePeer device = new RemotePeer(null, new PeerLocation(42, null, 0));
            fromDevice = (ISession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISession.class},
                    (p, m, a) -> m.getName().equals("getRemotePeer") ? device : null);
            ClientLegacyMessageIdMap.init();
        }

        @Override
        public synchronized boolean isConnected() {
            return connected;
        }

        @Override
        public void sendMessage(IMessage message) {
            if (sent++ == failAt) {
                throw new PeerUnavailableException("Peer {} has no open session", getGuid());
            }
            ByteBuffer frame = NioNetworkChannel.encode(message);
            frame.getInt(); // length prefix
            IMessage received = NioNetworkChannel.decode(frame);
            received.setSession(fromDevice);
            if (received instanceof CPCLogCopyMessage chunk) {
                receiver.receiveMessage(chunk);
            } else {
                receiver.receiveMessage((CPCLogCopyDoneMessage) received);
            }
        }
    }

    @Test
    void theZipOfTheLogFolderArrivesWhole() throws Exception {
        Path log = Files.createDirectories(dir.resolve("log"));
        byte[] serviceLog = new byte[600 * 1024]; // three chunks once zipped, as it does not compress
        new Random(1).nextBytes(serviceLog);
        Files.write(log.resolve("service.log.0"), serviceLog);
        Files.writeString(log.resolve("history.log.0"), "I 03/04/21 01:05PM Backup completed\n");
        Files.writeString(log.resolve("cl_42_old.zip"), "an earlier archive");
        File[] logs = log.toFile().listFiles(GetLogsCommand.getAllLogFilesFilter());
        File zip = new FileUtilityService().zip(logs, log.resolve("cl_42_pc_now.zip").toFile());

        Authority authority = new Authority(dir.resolve("received"));
        CommandResult result = result();
        new CPCLogCopier().sendCopy(authority, zip, null, result);

        assertTrue(result.isSuccess(), String.valueOf(result));
        assertEquals(4, authority.sent); // three chunks and the done message
        Path received = dir.resolve("received/42/cl_42_pc_now.zip");
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(received));
        try (ZipFile copy = new ZipFile(received.toFile())) {
            assertEquals(List.of("history.log.0", "service.log.0"), copy.stream().map(e -> e.getName()).sorted().toList());
            assertArrayEquals(serviceLog, copy.getInputStream(copy.getEntry("service.log.0")).readAllBytes());
        }
    }

    @Test
    void anUnreachableAuthorityOrAMissingZipIsReported() throws Exception {
        Path zip = Files.write(dir.resolve("logs.zip"), new byte[10]);
        Authority authority = new Authority(dir.resolve("received"));

        authority.connected = false;
        CommandResult offline = result();
        new CPCLogCopier().sendCopy(authority, zip.toFile(), null, offline);
        assertEquals(CPErrors.Global.CPC_UNAVAILABLE, offline.getError());
        assertEquals(0, authority.sent);

        CommandResult noPeer = result();
        new CPCLogCopier().sendCopy(null, zip.toFile(), null, noPeer);
        assertEquals(CPErrors.Global.CPC_UNAVAILABLE, noPeer.getError());

        authority.connected = true;
        CommandResult missing = result();
        new CPCLogCopier().sendCopy(authority, dir.resolve("none.zip").toFile(), null, missing);
        assertFalse(missing.isSuccess());
        assertTrue(String.valueOf(missing.getResult()).contains("none.zip"), String.valueOf(missing.getResult()));
        assertEquals(0, authority.sent);

        // The session ends while sending: reported, and no done message follows.
        authority.failAt = 0;
        CommandResult dropped = result();
        new CPCLogCopier().sendCopy(authority, zip.toFile(), null, dropped);
        assertEquals(CPErrors.Global.CPC_UNAVAILABLE, dropped.getError());
        assertEquals(1, authority.sent);
        assertNull(dir.resolve("received").toFile().list());
    }

    private static CommandResult result() {
        return new CommandResult(new CommandInfo("getlogs"), new String[] {"server"});
    }
}
