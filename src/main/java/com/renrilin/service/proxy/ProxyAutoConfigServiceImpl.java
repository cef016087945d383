/*
 * Keeps a cached copy of the proxy auto-config (PAC) file up to date and announces changes on the
 * event bus. Refreshes come from three places: the hourly schedule, network address changes and
 * proxy setting changes (both run asynchronously), and the public forced call. All of them funnel
 * into the synchronized fetchRemotePACFile(boolean). That method takes URLs from config or the OS
 * supplier, prefers a valid local file URI, and otherwise downloads through ProxyConfigUtility
 * with retries. A ProxyChangedEvent is posted when the cached file's checksum changes or a refresh
 * is forced, and a ProxyCheckedEvent is posted once, after the first scheduled run.
 */
package com.renrilin.service.proxy;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.config.ServiceConfigAddListenersEvent;
import com.renrilin.service.config.ServiceConfigRemoveListenersEvent;
import com.renrilin.service.deployment.DeploymentService;
import com.lorbetec.net.proxy.pac.parser.PacFileValidatingReader;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Loads the remote PAC file at a fixed frequency.
 *
 */
@Singleton
public class ProxyAutoConfigServiceImpl extends AbstractScheduledService implements
        NetworkInterfaceWatcher.INetworkInterfaceHandler, ProxyAutoConfigService {

    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigServiceImpl.class, "PROXY:: ");
    private static final String FILE_URI_SCHEME = "file";

    // some default constants
    private static final long INITIAL_DELAY = 0;
    /**
     * Together with INITIAL_DELAY these make scheduler() run once right after startup and then
     * every hour at a fixed rate.
     */
    private static final TimeUnit FREQUENCY_TIME_UNIT = TimeUnit.HOURS;
    private static final long FREQUENCY_PERIOD = 1;

    private final ProxyConfigUtility proxyUtility;
    private final IServiceConfig configProvider;
    private final ProxyAutoConfigUrlSupplier autoConfigUrlSupplier;
    private final EventBus eventBus;
    private final ServiceProxy serviceProxy;
    private final DeploymentService deploymentService;
    private final FileUtilityService fileUtilityService;
    /**
     * Seconds slept between failed download rounds; with maxRetryCount at 10, a fully failing
     * refresh makes 10 rounds and sleeps 9 times, about 108 s, all while holding the fetch lock.
     */
    private int downloadRetryIntervalInSec = 12;
    private int maxRetryCount = 10;
    /**
     * Set after the first scheduled iteration, so ProxyCheckedEvent is posted once whether or not
     * that fetch succeeded.
     */
    private boolean publishedProxyChecked = false;

    private final NetworkInterfaceWatcher networkInterfaceWatcher;
    /**
     * Null until a local file is handled or a download succeeds; getLastRetrievedUrl reads it
     * without taking the fetch lock.
     */
    private final AtomicReference<String> lastRetrievedUrl = new AtomicReference<>();

    /**
     * Wraps this instance; it is attached to the useProxy and remotePACFileUrl settings for
     * ProxyModifiedEvent and detached again by the same reference.
     */
    private final IListener listener = new com.renrilin.event.Listener(this);

    @Inject
    public ProxyAutoConfigServiceImpl(ProxyConfigUtility proxyUtility,
                                      IServiceConfig configProvider,
                                      ProxyAutoConfigUrlSupplier autoConfigUrlSupplier,
                                      EventBus eventBus,
                                      NetworkInterfaceWatcher networkInterfaceWatcher,
                                      ServiceProxy serviceProxy,
                                      DeploymentService deploymentService,
                                      FileUtilityService fileUtilityService) {
        this.proxyUtility = proxyUtility;
        this.configProvider = configProvider;
        this.autoConfigUrlSupplier = autoConfigUrlSupplier;
        this.eventBus = eventBus;
        this.networkInterfaceWatcher = networkInterfaceWatcher;
        this.serviceProxy = serviceProxy;
        this.deploymentService = deploymentService;
        this.fileUtilityService = fileUtilityService;
    }

    @Override
    protected @NotNull String serviceName() {
        return "Proxy-PAC";
    }

    /**
     * force an update of PAC file after a change in addresses on the interface
     * .
     *
     */
    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        log.info("Updating proxy since interface changes were detected");
        // Not forced, so the refresh is skipped while useProxy is off; it runs off the watcher's
        // thread.
        fetchRemotePACFileAsync();
    }

    /**
     * Force an update of the PAC file when a proxy setting has been modified.
     *
     */
    public void handleEvent(ServicePeerConfig.Events.ProxyModifiedEvent event) {
        // This overload has no @Subscribe, so the Guava event bus does not deliver it; it
        // refreshes asynchronously, so the notifying thread does not wait on the fetch lock or on
        // retries.
        log.info("Updating proxy since proxy configuration has changed");
        fetchRemotePACFileAsync();
    }

    public void setDownloadRetryIntervalInSec(int downloadRetryIntervalInSec) {
        this.downloadRetryIntervalInSec = downloadRetryIntervalInSec;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    protected void startUp() throws Exception {
        super.startUp();
        // Blocks until the deployment service is running, before any handler or listener is
        // registered; the first scheduled run also waits, because scheduling begins only after
        // startUp returns.
        serviceProxy.awaitRunning(deploymentService);
        eventBus.register(this);
        networkInterfaceWatcher.addHandler(this);
        addConfigListeners(configProvider.getConfig());
        log.info("STARTED proxy PAC service; refreshInterval=every {} {}}.", FREQUENCY_PERIOD, FREQUENCY_TIME_UNIT);
    }

    @Override
    protected void shutDown() throws Exception {
        super.shutDown();
        // Undoes each registration made in startUp.
        eventBus.unregister(this);
        networkInterfaceWatcher.removeHandler(this);
        removeConfigListeners(configProvider.getConfig());
        log.info("STOPPED proxy PAC service.");
    }

    private void addConfigListeners(ServiceConfig config) {
        log.trace("Add config listeners.");
        config.servicePeer.useProxy.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
        config.servicePeer.remotePACFileUrl.addListener(listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
    }

    private void removeConfigListeners(ServiceConfig config) {
        log.trace("Remove config listeners.");
        config.servicePeer.useProxy.removeListener(listener);
        config.servicePeer.remotePACFileUrl.removeListener(listener);
    }

    @Subscribe
    public void handleEvent(ServiceConfigAddListenersEvent event) {
        // Attaches the same listener to the config carried by the event; the remove handler below
        // detaches it by reference.
        addConfigListeners(event.getConfig());
    }

    @Subscribe
    public void handleEvent(ServiceConfigRemoveListenersEvent event) {
        removeConfigListeners(event.getConfig());
    }

    /**
     * Refresh the PAC file.
     */
    @Override
    protected void runOneIteration() {
        try {
            log.info("Updating proxy on regular interval");
            // Not forced: the refresh is skipped while useProxy is off, and an unchanged file
            // posts no event.
            fetchRemotePACFile(false);
        } catch (Exception e) {
            // Exceptions are caught because a Guava scheduled service fails and stops scheduling
            // if runOneIteration throws; URI.create on a malformed URL is one such source.
            log.warn("Unable to fetch remote PAC file", e);
        }
        if (!publishedProxyChecked) {
            publishedProxyChecked = true;
            eventBus.post(new ProxyCheckedEvent());
        }
    }

    @Override
    protected @NotNull Scheduler scheduler() {
        return Scheduler.newFixedRateSchedule(INITIAL_DELAY, FREQUENCY_PERIOD, FREQUENCY_TIME_UNIT);
    }

    @Override
    public void fetchRemotePACFile() {
        log.info("Updating proxy upon request (FORCE)");
        // Runs on the caller's thread and ignores the useProxy setting; provided any URL is found,
        // it posts ProxyChangedEvent even when the file is unchanged or every download fails.
        fetchRemotePACFile(true);
    }

    private void fetchRemotePACFileAsync() {
        // Runs on the common ForkJoinPool; the future is discarded, so the caller returns at once.
        CompletableFuture.runAsync(() -> fetchRemotePACFile(false));
    }

    @Override
    public String getLastRetrievedUrl() {
        return lastRetrievedUrl.get();
    }

    /**
     * Synchronized so scheduled, event-driven and forced refreshes run one at a time; a caller may
     * block for the whole retry loop of another.
     */
    private synchronized void fetchRemotePACFile(boolean force) {

        int retryCount = 0;

        // Example: useProxy=false with force=false skips; useProxy=false with force=true
        // continues.
        if (!configProvider.getConfig().servicePeer.useProxy.getValue() && !force) {
            log.debug("SKIP refresh of proxy PAC file, proxy disabled.");
            return;
        }

        List<String> pacUrls = getPACURLs();
        if (pacUrls.isEmpty()) {
            log.debug("SKIP refresh of proxy PAC file, no URLs found.");
            return;
        }

        // filter URLs into "file URIs" and the rest
        List<String> localUris = new ArrayList<>();
        List<String> remoteUris = new ArrayList<>();

        for (String uriString : pacUrls) {
            // URI.create throws IllegalArgumentException for a malformed string, which aborts the
            // whole refresh; the scheme test is case-sensitive, so only a lowercase file scheme
            // goes to the local list.
            URI thisUri = URI.create(uriString);
            if (FILE_URI_SCHEME.equals(thisUri.getScheme())) {
                localUris.add(uriString);
            } else {
                remoteUris.add(uriString);
            }
        }

        // always try to handle local files being set first. If none of the local files are valid pac files, we fallback
        // to the remote items.
        if (handleLocalPacFiles(force, localUris)) return;

        // retryCount starts at 0; remote URLs are used only when no local URI yields a valid file
        // or when its checksum could not be computed.
        handleRemotePacFile(force, retryCount, remoteUris);
    }

    private boolean handleLocalPacFiles(boolean force, List<String> localUris) {
        if (localUris.isEmpty()) {
            return false;
        }
        Optional<File> foundFile = Optional.empty();
        // The first URI whose file content validates wins, and later ones are not read; new
        // File(uri) throws IllegalArgumentException for a file URI that is not absolute and
        // hierarchical.
        for (String localUri : localUris) {
            URI uri = URI.create(localUri);
            File file = new File(uri);
            var reader = new PacFileValidatingReader(file);

            if (reader.getValidatedContent().isPresent()) {
                foundFile = Optional.of(file);
                break;
            }
        }
        if (foundFile.isEmpty()) {
            log.debug("no valid local pac files found");
            return false;
        }
        try {
            boolean pacFileChange;

            File cachedPacFile = proxyUtility.getLocalPACFilePath().toFile();
            if (cachedPacFile.exists()) {
                MD5Value cachedFileChecksum = fileUtilityService.generateFileChecksum(cachedPacFile);
                MD5Value foundLocalFileChecksum = fileUtilityService.generateFileChecksum(foundFile.get());
                // A null checksum for the found file returns false, so the caller falls back to
                // the remote URLs.
                if (foundLocalFileChecksum == null) {
                    log.error("unable to generate a checksum to compare local proxy pac file");
                    return false;
                }
                pacFileChange = !foundLocalFileChecksum.equals(cachedFileChecksum);
            } else {
                log.debug("no cached pac file found");
                pacFileChange = true;
            }

            if (pacFileChange) {
                fileUtilityService.copyFile(foundFile.get(), proxyUtility.getLocalPACFilePath().toFile());
            } else {
                log.debug("same pac file already cached");
            }

            // Example: the cached checksum equals the found file's and force=false, so there is no
            // copy and no event, yet the URL below is still recorded.
            if (pacFileChange || force) {
                log.info("Proxy changed, POST {}", ProxyChangedEvent.class.getSimpleName());
                eventBus.post(new ProxyChangedEvent(proxyUtility.getLocalPACFilePath()));
            } else {
                log.debug("SKIP posting {}: local file, new valid pac file not found",
                        ProxyChangedEvent.class.getSimpleName());
            }
        } catch (IOException ex) {
            // An IOException from checksum or copy is only logged; the method still returns true,
            // so remote URLs are not tried.
            log.error("unable to determine if local pac file changed", ex);
        }

        // no remote download happens when a local file is handled, so record the local file as the last retrieved URL
        lastRetrievedUrl.set(foundFile.get().toURI().toString());
        return true;
    }

    private void handleRemotePacFile(boolean force, int retryCount, List<String> pacUrls) {
        if (pacUrls.isEmpty()) {
            return;
        }
        // May be null (see generateChecksum); Objects.equals below treats null versus a digest as
        // a change.
        MD5Value previousPacFileDigest = proxyUtility.generateChecksum();
        boolean downloadSuccess = false;
        // Post-increment makes the count 1-based: with maxRetryCount=3 the attempts are 1, 2 and
        // 3, with sleeps only after 1 and 2; a maxRetryCount of 0 or less makes no attempt.
        while (retryCount++ < maxRetryCount) {
            // attempt the download
            downloadSuccess = downloadPAC(pacUrls);
            if (downloadSuccess) {
                break;
            }
            log.warn("Unable to download PAC file from {} - attempt {}/{}", pacUrls, retryCount, maxRetryCount);

            if (retryCount < maxRetryCount) {
                log.debug("Sleeping {}s before next attempt.", downloadRetryIntervalInSec);
                Uninterruptibles.sleepUninterruptibly(downloadRetryIntervalInSec, TimeUnit.SECONDS);
            }
        }
        // determine if the downloaded PAC file is different

        MD5Value updatedPacFileDigest = proxyUtility.generateChecksum();
        // A failed run never counts as a change, even if the digest moved; only force then posts
        // the event.
        boolean pacFileChange = downloadSuccess && !Objects.equals(previousPacFileDigest, updatedPacFileDigest);
        if (pacFileChange || force) {
            log.info("Proxy changed, POST {}", ProxyChangedEvent.class.getSimpleName());
            eventBus.post(new ProxyChangedEvent(proxyUtility.getLocalPACFilePath()));
        } else {
            log.debug("SKIP posting {}: downloadSuccess={}, pac file did not change",
                    ProxyChangedEvent.class.getSimpleName(), downloadSuccess);
        }
    }

    private List<String> getPACURLs() {
        String urlFromConfig = configProvider.getConfig().servicePeer.remotePACFileUrl.getValue();
        // A non-blank configured URL overrides the OS supplier entirely, so a configured URL plus
        // OS URLs yields just the configured one.
        if (StringUtils.isNotBlank(urlFromConfig)) {
            log.info("Refresh PAC file using configured remote PAC file url: {}", urlFromConfig);
            return List.of(urlFromConfig);
        }
        log.trace("Request proxy automatic configuration urls from OS.");
        List<String> urls = autoConfigUrlSupplier.get();
        // Null from the supplier becomes an empty list, which fetchRemotePACFile treats as nothing
        // to refresh.
        if (urls == null) {
            return new ArrayList<>();
        }

        // Blank and null entries are dropped, so a one-element list holding null becomes empty.
        urls = urls.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (!urls.isEmpty()) {
            log.info("Refreshing PAC file using automatic configuration determined by OS: {}", urls);
        }
        return urls;
    }

    private boolean downloadPAC(List<String> pacUrls) {
        // Throws IllegalStateException on an empty list; handleRemotePacFile returns before
        // calling this in that case.
        Preconditions.checkState(!pacUrls.isEmpty());

        // URLs are tried in order within one round; the first success ends the round and is
        // recorded as lastRetrievedUrl.
        for (String pacUrlItem : pacUrls) {
            boolean success = proxyUtility.download(pacUrlItem);
            if (success) {
                lastRetrievedUrl.set(pacUrlItem);
                log.info("Updated PAC file from {}", lastRetrievedUrl);
                return true;
            }
        }
        return false;
    }

}
