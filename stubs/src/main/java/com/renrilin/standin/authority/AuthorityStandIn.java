// Authority server stand-in: the program, started before the service; it listens on loopback for the agent.
package com.renrilin.standin.authority;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ClientLegacyMessageIdMap;
import com.lorbetec.proto.api.SharedMessageIdMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Usage: AuthorityStandIn [config file, default stubs/authority.properties]. Each connection is served on its own
 * thread.
 */
public final class AuthorityStandIn {

    private static final Logger log = LoggerFactory.getLogger(AuthorityStandIn.class);

    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private AuthorityStandIn() {
    }

    public static void main(String[] args) throws Exception {
        final AuthorityConfig config = new AuthorityConfig(Path.of(args.length > 0 ? args[0] : "stubs/authority.properties"));
        final AuthorityState state = AuthorityState.load(config.stateFile);
        SharedMessageIdMap.init();
        ClientLegacyMessageIdMap.init();
        final PlanAnswers plans = new PlanAnswers(config, state);
        final SignIn signIn = new SignIn(config, state, plans.socialNetwork);
        final ConfigAnswers configs = new ConfigAnswers(config, state);
        final LogCopies logCopies = new LogCopies(config);
        final Storage storage = new Storage(config, state);
        final WebAnswers web = new WebAnswers(Path.of(args.length > 0 ? args[0] : "stubs/authority.properties"), state, signIn.sso);
        signIn.websiteHost = web.websiteHost();
        // The customization templates are served over HTTPS only, where the device's fetch of them goes.
        config.settings.putIfAbsent("device_customizations_url", web.httpsHost() + "/api/v3");
        final Console console = new Console(config, state, signIn, storage);
        web.server.createContext("/console/", console);
        // Where the file names a second storage server, the stand-in also listens as that server, which alone plays the storage.
        if (config.storageGuid != null) {
            final ServerSocket storageServer = new ServerSocket(config.storagePort, 50, InetAddress.getLoopbackAddress());
            log.info("Storage server {} listening on {}:{}", config.storageGuid, HOST, config.storagePort);
            Thread.ofPlatform().daemon().name("Storage-server").start(() -> serve(storageServer, "Storage-",
                    socket -> new Connection(socket, state, signIn, configs, plans, logCopies, storage, new StorageSignIn(state), console)));
        }
        final Storage authorityStorage = config.storageGuid == null ? storage : null;
        final ServerSocket server = new ServerSocket(config.port, 50, InetAddress.getLoopbackAddress());
        log.info("Authority stand-in {} listening on {}:{} for user {}", config.guid, HOST, config.port, config.username);
        // With a second storage server the authority still signs the device's backup client in there, holding no backups.
        serve(server, "Authority-", socket -> new Connection(socket, state, signIn, configs, plans, logCopies, authorityStorage,
                authorityStorage == null ? new StorageSignIn(state) : null, console));
    }

    /** Makes the connection that serves an accepted socket. */
    private interface Connections {
        Connection of(Socket socket) throws IOException;
    }

    /**
     * Serves each connection the server accepts on its own thread, until the server fails.
     */
    private static void serve(ServerSocket server, String name, Connections connections) {
        try (server) {
            while (true) {
                final Socket socket = server.accept();
                Thread.ofPlatform().daemon().name(name + socket.getPort()).start(connections.of(socket));
            }
        } catch (IOException e) {
            log.warn("Stopped listening on {}", server.getLocalSocketAddress(), e);
        }
    }
}
