package com.lorbetec.service.checkupgrade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersionService;
import com.ixlatra.common.Computer;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.UpgradeFailure;
import com.ixlatra.service.upgrade.UpgradeStateRepository;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.renrilin.crypto.jce.Code42CryptoProviderConfigurator;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.RestRequesterBuilderFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.auth.AccessTokenService;
import com.renrilin.service.config.ServiceConfigService;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.time.ITimeService;
import com.renrilin.utils.SystemPropertiesService;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Scopes;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrade check: the service puts its version to the authority's REST API, whose address
 * is the service config's authority website host, here a loopback server; an upgrade goes to the
 * download manager, no upgrade and failures do not, and checks are throttled to the frequency the
 * authority gives.
 */
class CheckUpgradeServiceImplTest {

    @TempDir
    Path dir;

    private HttpServer authority;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status;
    private volatile String answer;
    private UniversalStorageService udb;
    private Optional<String> token = Optional.of("tok-1");
    private ZonedDateTime now = ZonedDateTime.now();
    private final List<Object[]> downloads = new ArrayList<>();
    private String authorityHost;
    private CheckUpgradeService service;

    @BeforeEach
    void setUp() throws Exception {
        authority = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        authority.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        authority.start();
        authorityHost = authority.getAddress().getAddress().getHostAddress() + ":" + authority.getAddress().getPort();

        // The agent's own folders and universal store in the temp folder.
        String dataBefore = System.setProperty("c42.common.data.folder", dir.toString());
        AgentPaths paths = new AgentPaths();
        paths.getConfDirectory().toFile().mkdirs();
        restore("c42.common.data.folder", dataBefore);
        udb = UniversalStorageService.openForPlatformUpgrade(new LevelDbObfuscator(new byte[] {4, 2}), paths,
                new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()), false);
        Constructor<ServiceConfigService> c = ServiceConfigService.class.getDeclaredConstructor(UniversalStorageService.class,
                AgentPaths.class, ConfigUpdater.class, EventBus.class);
        c.setAccessible(true);
        ServiceConfigService config = c.newInstance(udb, paths, null, null); // only read here
        // The setting the service takes the authority's REST address from.
        config.getConfig().servicePeer.centralConfig.websiteHost.setValue("http://" + authorityHost);

        // What the check only hands on to: the stored access token (set by the test), the download
        // manager (records the patch it is given) and the model's authority computer.
        AccessTokenService tokens = new AccessTokenService() {
            @Override
            public synchronized Optional<String> getAccessToken() {
                return token;
            }
        };
        DownloadManager downloadManager = new DownloadManager(null, null, null, null, null, null, null, null, null, null) {
            @Override
            public synchronized void downloadPatch(long versionId, String url, byte[] digest, String authorityAddress) {
                downloads.add(new Object[] {versionId, url, digest, authorityAddress});
            }
        };
        SocialNetworkModel social = new SocialNetworkModel(config) {
            @Override
            public synchronized Computer getCPC() {
                Computer cpc = new Computer(4200);
                cpc.setAddress(authorityHost);
                return cpc;
            }
        };
        IServiceModel model = (IServiceModel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IServiceModel.class},
                (proxy, method, args) -> method.getName().equals("getSocialNetworkModel") ? social : null);
        ICode42CryptoFallback crypto = Code42CryptoProviderConfigurator.normalMode().getFallback();
        service = Guice.createInjector(b -> {
            b.bindScope(AuthScope.class, Scopes.SINGLETON);
            b.bind(UniversalStorageService.class).toInstance(udb);
            b.bind(AgentPaths.class).toInstance(paths);
            b.bind(ServiceConfigService.class).toInstance(config);
            b.bind(IServiceConfig.class).toInstance(config);
            b.bind(IRestRequesterBuilderFactory.class).annotatedWith(PlainRestRequesterFactory.class).to(RestRequesterBuilderFactory.class);
            b.bind(ICode42CryptoFallback.class).toProvider(() -> crypto);
            b.bind(ProxyAutoConfigEvaluator.class).toProvider(() -> (ProxyAutoConfigEvaluator) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {ProxyAutoConfigEvaluator.class}, (p, m, a) -> {
                        throw new AssertionError("no proxy is set");
                    }));
            b.bind(OsInformation.class).toProvider(new OsInformationProvider(new JvmProperty()));
            b.bind(AccessTokenService.class).toProvider(() -> tokens);
            b.bind(DownloadManager.class).toProvider(() -> downloadManager);
            b.bind(IServiceModel.class).toProvider(() -> model);
            b.bind(ITimeService.class).toProvider(() -> () -> now);
        }).getInstance(CheckUpgradeServiceImpl.class);
    }

    @AfterEach
    void tearDown() {
        authority.stop(0);
        if (udb != null) {
            udb.close();
        }
    }

    @Test
    void anUpgradeIsDownloadedAndTheNextCheckWaitsForTheGivenFrequency() {
        new UpgradeStateRepository(udb).setFailure(UpgradeFailure.DF_MD5_MISMATCH);
        byte[] digest = new byte[16];
        digest[3] = 7;
        long next = new CPVersionService().getVersionNumber() + 1;
        String url = "http://" + authorityHost + "/upgrade/" + next + ".jar";
        status = 200;
        answer = "{\"data\":{\"state\":\"UPGRADE\",\"frequencyInMinutes\":30,\"version\":{\"id\":" + next + ",\"build\":2,\"name\":\"n\"},"
                + "\"digest\":\"" + Base64.getEncoder().encodeToString(digest) + "\",\"url\":\"" + url + "\"}}";

        service.run();

        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request.startsWith("PUT /api/v3/agent/checkUpgrade Bearer tok-1 {"), request);
        assertTrue(request.contains("\"version\":{\"id\":" + new CPVersionService().getVersionNumber() + ","), request);
        assertTrue(request.contains("\"lastUpgradeFailureReason\":\"DF_MD5_MISMATCH\""), request);
        assertEquals(1, downloads.size());
        assertEquals(next, downloads.get(0)[0]);
        assertEquals(url, downloads.get(0)[1]);
        assertArrayEquals(digest, (byte[]) downloads.get(0)[2]);
        assertEquals(authorityHost, downloads.get(0)[3]);
        assertTrue(service.status().getWaitToCheck());
        assertTrue(service.status().getLastCheck().getResponse().isUpgrade());

        // The scheduler's ticks ask again only once the authority's 30 minutes have passed.
        CheckUpgradeServiceImpl scheduled = (CheckUpgradeServiceImpl) service;
        now = now.plusMinutes(29);
        scheduled.runOneIteration();
        assertEquals(1, requests.size());
        now = now.plusMinutes(1);
        scheduled.runOneIteration();
        assertEquals(2, requests.size());
    }

    @Test
    void noUpgradeAnErrorStatusAndNoTokenAreNotDownloaded() {
        status = 200;
        answer = "{\"data\":{\"state\":\"CURRENT\",\"frequencyInMinutes\":360}}";
        AgentUpgradeResponseData none = service.dryRun();
        assertEquals("CURRENT", none.getState());
        assertFalse(none.isUpgrade() || none.getError());

        status = 503;
        answer = "down";
        AgentUpgradeResponseData failed = service.dryRun();
        assertTrue(failed.getError());
        assertEquals("503: down", failed.getReason());

        status = 200;
        answer = "not json";
        assertTrue(service.dryRun().getReason().startsWith("Exception: "));
        assertEquals(3, requests.size());

        token = Optional.empty();
        AgentUpgradeResponseData noToken = service.dryRun();
        assertTrue(noToken.getError());
        assertEquals(3, requests.size());

        // A dry run leaves the schedule as it was, and a real one with no upgrade downloads nothing.
        assertNull(service.status().getLastCheck());
        token = Optional.of("tok-2");
        answer = "{\"data\":{\"state\":\"CURRENT\",\"frequencyInMinutes\":360}}";
        service.run();
        assertEquals("CURRENT", service.status().getLastCheck().getResponse().getState());
        assertTrue(downloads.isEmpty());
    }

    @Test
    void anUpgradeWithADigestThatIsNotBase64DoesNotStopLaterChecks() {
        long next = new CPVersionService().getVersionNumber() + 1;
        status = 200;
        answer = "{\"data\":{\"state\":\"UPGRADE\",\"frequencyInMinutes\":30,\"version\":{\"id\":" + next + ",\"build\":2,\"name\":\"n\"},"
                + "\"digest\":\"not base64!\",\"url\":\"http://" + authorityHost + "/upgrade/" + next + ".jar\"}}";
        CheckUpgradeServiceImpl scheduled = (CheckUpgradeServiceImpl) service;

        scheduled.runOneIteration();
        assertTrue(downloads.isEmpty());

        answer = "{\"data\":{\"state\":\"CURRENT\",\"frequencyInMinutes\":360}}";
        now = now.plusMinutes(30);
        scheduled.runOneIteration();
        assertEquals(2, requests.size());
        assertEquals("CURRENT", service.status().getLastCheck().getResponse().getState());
    }

    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
