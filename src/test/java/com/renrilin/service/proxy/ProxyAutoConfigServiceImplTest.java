package com.renrilin.service.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.command.ProxyCommand;
import com.ixlatra.service.peer.ConfigUpdater;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.net.proxy.pac.ProxyAutoConfigEvaluatorImpl;
import com.lorbetec.service.AgentPaths;
import com.renrilin.crypto.jce.Code42CryptoProviderConfigurator;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxy auto-config: the service, joined by Guice as UniversalModule joins it, fetches the PAC file the
 * config's PAC URL names from a loopback server into the agent's PAC file, and the `proxy` command answers from it.
 */
class ProxyAutoConfigServiceImplTest {

    private static final String PAC = "function FindProxyForURL(url, host) {\n"
            + "  if (dnsDomainIs(host, \".example.com\")) return \"PROXY proxy.example.com:8080; DIRECT\";\n"
            + "  return \"DIRECT\";\n}\n";

    @TempDir Path dir;
    private HttpServer server;
    private volatile String served = PAC;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private UniversalStorageService udb;
    private ServiceConfig config;
    private AgentPaths paths;
    private ProxyAutoConfigServiceImpl service;
    private ProxyCommand command;

    @BeforeEach
    void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = served.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        String dataBefore = System.setProperty("c42.common.data.folder", dir.toString());
        paths = new AgentPaths();
        paths.getConfDirectory().toFile().mkdirs();
        if (dataBefore == null) System.clearProperty("c42.common.data.folder"); else System.setProperty("c42.common.data.folder", dataBefore);
        udb = UniversalStorageService.openForPlatformUpgrade(new LevelDbObfuscator(new byte[] {4, 2}), paths,
                new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()), false);
        Constructor<ServiceConfigService> c = ServiceConfigService.class.getDeclaredConstructor(UniversalStorageService.class,
                AgentPaths.class, ConfigUpdater.class, EventBus.class);
        c.setAccessible(true);
        ServiceConfigService configService = c.newInstance(udb, paths, null, null);
        config = configService.getConfig();
        // What `proxy url <pacUrl>` sets.
        config.servicePeer.useProxy.setValue(true);
        config.servicePeer.remotePACFileUrl.setValue("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/proxy.pac");

        EventBus bus = new EventBus();
        bus.register(new Object() {
            @Subscribe
            public void on(Object event) { events.add(event); } // ProxyChangedEvent, ProxyCheckedEvent
        });
        ICode42CryptoFallback crypto = Code42CryptoProviderConfigurator.normalMode().getFallback();
        Injector injector = Guice.createInjector(new ProxyModule(), b -> {
            b.bind(AgentPaths.class).toInstance(paths);
            b.bind(UniversalStorageService.class).toInstance(udb);
            b.bind(IServiceConfig.class).toInstance(configService);
            b.bind(EventBus.class).toInstance(bus);
            b.bind(IRestRequesterBuilderFactory.class).annotatedWith(PlainRestRequesterFactory.class).to(RestRequesterBuilderFactory.class);
            b.bind(ICode42CryptoFallback.class).toProvider(() -> crypto);
            b.bind(ProxyAutoConfigEvaluator.class).to(ProxyAutoConfigEvaluatorImpl.class); // as PlatformModule
            b.bind(NetworkInterfaceWatcher.class).toProvider(NetworkInterfaceWatcher::getInstance);
            b.bind(DeploymentService.class).toProvider(DeploymentService::new); // only awaited in startUp
            b.bind(ProxyAutoConfigService.class).to(ProxyAutoConfigServiceImpl.class);
        });
        service = (ProxyAutoConfigServiceImpl) injector.getInstance(ProxyAutoConfigService.class);
        service.setDownloadRetryIntervalInSec(0);
        service.setMaxRetryCount(2);
        command = injector.getInstance(ProxyCommand.class);
        command.init(new CPService() {
            @Override public ServiceConfig getConfig() { return config; }
            @Override public IApiClientRuntime getRuntime() { return null; }
        });
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        udb.close();
    }

    private String proxy(String... args) throws Exception {
        CommandResult result = new CommandResult(null, args);
        command.execute(result, args);
        return (String) result.getResult();
    }

    @Test
    void refreshFetchesTheConfiguredPacFileAndTestAnswersFromIt() throws Exception {
        String url = config.servicePeer.remotePACFileUrl.getValue();
        assertTrue(proxy("test", "http://www.example.com/").startsWith("Local PAC file doesn't exist"));

        String status = proxy("refresh");
        assertEquals(List.of("/proxy.pac"), requests);
        assertEquals(PAC, Files.readString(paths.getPacFile()));
        assertTrue(status.endsWith("Last retrieved PAC location: " + url + "\nCached PAC file: " + paths.getPacFile()), status);
        assertTrue(proxy("test", "http://www.example.com/").startsWith("[PROXY proxy.example.com:8080, DIRECT]\n\n"));
        assertTrue(proxy("test", "http://other.org/").startsWith("[DIRECT]\n\n"));

        // The hourly run posts a change only when the fetched file differs, and ProxyCheckedEvent once.
        assertEquals(1, events.size());
        service.runOneIteration();
        assertEquals(2, requests.size());
        assertEquals(2, events.size());
        assertTrue(events.get(1) instanceof ProxyCheckedEvent);
        served = PAC.replace("8080", "3128");
        service.runOneIteration();
        assertEquals(3, events.size());
        assertTrue(events.get(2) instanceof ProxyChangedEvent);
        assertTrue(proxy("test", "http://www.example.com/").startsWith("[PROXY proxy.example.com:3128, DIRECT]"));

        // With the proxy off, the hourly run fetches nothing.
        config.servicePeer.useProxy.setValue(false);
        service.runOneIteration();
        assertEquals(3, requests.size());

        // A file: URL is copied from disk.
        Path local = Files.writeString(dir.resolve("local.pac"), PAC.replace("8080", "81"));
        config.servicePeer.remotePACFileUrl.setValue(local.toUri().toString());
        assertTrue(proxy("refresh").contains("Last retrieved PAC location: " + local.toFile().toURI() + "\n"));
        assertTrue(proxy("test", "http://www.example.com/").startsWith("[PROXY proxy.example.com:81, DIRECT]"));
    }

    @Test
    void anInvalidFileOrAnUnreachableUrlKeepsTheCachedPacFile() throws Exception {
        String url = config.servicePeer.remotePACFileUrl.getValue();
        proxy("refresh");
        served = "var x = 1;"; // no FindProxyForURL
        proxy("refresh");
        assertEquals("/proxy.pac", requests.get(1));
        assertEquals(PAC, Files.readString(paths.getPacFile()));

        Path local = Files.writeString(dir.resolve("local.pac"), served);
        config.servicePeer.remotePACFileUrl.setValue(local.toUri().toString());
        proxy("refresh");
        assertEquals(PAC, Files.readString(paths.getPacFile()));

        config.servicePeer.remotePACFileUrl.setValue(url);
        server.stop(0);
        proxy("refresh");
        assertEquals(PAC, Files.readString(paths.getPacFile()));
        assertTrue(proxy("test", "http://www.example.com/").startsWith("[PROXY proxy.example.com:8080, DIRECT]"));
    }
}
