package com.renrilin.bandwidth;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.renrilin.bandwidth.NetworkUtilizationSites.DefaultSite;
import com.renrilin.bandwidth.NetworkUtilizationSites.Destination;
import com.renrilin.bandwidth.NetworkUtilizationSites.Site;
import com.renrilin.bandwidth.NetworkUtilizationSites.TransferRate;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Location;
import com.renrilin.net.CIDRUtils;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.StringSetting;
import com.renrilin.utils.Time;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Manages the Site-based bandwidth rate limit.
 */
public class SiteBandwidthRateLimit extends AbstractBandwidthRateLimit {

    private static final Logger log = LoggerFactory.getLogger(SiteBandwidthRateLimit.class, "DTR::  Site:: ");

    /**
     * Lower bound on the delay passed when computing the next peak change, so rate checks are at
     * least 25 seconds apart.
     */
    private static final long MINIMUM_DELAY_BETWEEN_JOBS_IN_MILLIS = TimeUnit.SECONDS.toMillis(25);

    @VisibleForTesting
    static final StringSetting DEVICE_NETWORK_UTILIZATION_SITES = new StringSetting("device_network_utilization_sites");

    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> job;
    /**
     * Guards job, which is touched by callers of getBandwidthRate, start, stop and the test
     * accessors.
     */
    private final Object jobLock = new Object();

    @VisibleForTesting
    NetworkUtilizationSites nus = null;

    /**
     * @param cpService LorbeTec service reference.
     */
    public SiteBandwidthRateLimit(CPService cpService) {
        super(cpService);
        // One daemon thread runs jobs one at a time and does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("SiteBandwidthRateLimit-%d").setDaemon(true).build());
    }

    @Override
    long getUserAwayBandwidth() {
        return getBandwidthRate(false);
    }

    @Override
    long getUserPresentBandwidth() {
        return getBandwidthRate(true);
    }

    /**
     * Given the input user present boolean value, returns the correct bandwidth rate in bytes per
     * second (taking into account the user presence, matching site, and peak state -- which requires
     * getting the current time).
     *
     * @param userIsPresent user's state
     * @return the correct bandwidth rate in bytes per second
     */
    long getBandwidthRate(boolean userIsPresent) {
        return getBandwidthRate(userIsPresent, Time.getNowInMillis(), true);
    }

    /**
     * Given the input user present boolean value, returns the correct bandwidth rate in bytes per
     * second (taking into account the user presence, matching site, and peak state).
     *
     * @param userIsPresent       user's state
     * @param timeInMillis        current time in millis
     * @param calculateFutureRate whether to schedule the next rate check
     * @return the correct bandwidth rate in bytes per second
     */
    long getBandwidthRate(boolean userIsPresent, long timeInMillis, boolean calculateFutureRate) {
        final boolean isActive = isActive();
        // Read the field once so that a settings update replacing nus during this calculation
        // cannot mix two configurations.
        final NetworkUtilizationSites nus = this.nus;

        // Throws IllegalArgumentException when no enabled configuration is loaded, so callers must
        // check isActive first.
        Preconditions.checkArgument(isActive);

        long rate = 0;
        if (!isActive)
            return rate;

        Preconditions.checkNotNull(nus);

        // Cancelling and rescheduling happen under one lock, so at most one future rate check is
        // pending at a time.
        synchronized (jobLock) {
            // Any pending job is cancelled on every call. A call with calculateFutureRate false
            // therefore leaves no rate check scheduled at all.
            cancelScheduledRateCheck();
            final String userPresentLogMessage = "user " + (userIsPresent ? "present" : "away");

            // Find matching site
            final NetworkUtilizationSites.Site site = findFirstMatchingSite(nus.getSites());

            // Get correct schedule and time zone
            final NetworkUtilizationSites.Schedule schedule;
            final String timeZoneId;
            // Schedule precedence: scheduling is off globally, then the default schedule if no
            // site matched, then scheduling is off for the site, then the site's schedule and time
            // zone, each falling back to the default separately.
            if (!nus.getScheduleEnabled()) {
                // Scheduling disabled
                schedule = null;
                timeZoneId = null;
            } else if (site == null) {
                // Use default schedule and time zone
                schedule = nus.getDefaultSchedule();
                timeZoneId = nus.getDefaultTimeZone();
            } else {
                if (!site.getSiteScheduleEnabled()) {
                    // Site scheduling disabled
                    schedule = null;
                    timeZoneId = null;
                } else {
                    // Use site's schedule if available, else default
                    if (site.getSiteSchedule() != null) {
                        schedule = site.getSiteSchedule();
                    } else {
                        schedule = nus.getDefaultSchedule();
                    }

                    // Use site's timezone if available, else default
                    if (site.getTimeZone() != null)
                        timeZoneId = site.getTimeZone();
                    else {
                        timeZoneId = nus.getDefaultTimeZone();
                    }
                }
            }

            // timeZoneId is null whenever schedule is null, because both are cleared together.
            final TimeZone timeZone = NetworkUtilizationSites.getTimeZoneFromTimeZoneId(timeZoneId);
            final boolean isPeakTime = NetworkUtilizationSites.isPeakTime(schedule, timeZone, timeInMillis);

            if (site != null) {
                // Site matched
                final TransferRate transferRate;

                // During peak time the rate falls back from the destination peak rate to the site
                // peak rate, and then to the destination's normal rate. Off-peak always uses the
                // destination rate.
                NetworkUtilizationSites.Destination destination = findFirstMatchingDestination(site.getDestinations());
                if (destination != null) {
                    // Destination matched
                    if (!isPeakTime) {
                        transferRate = destination.getDestinationRate();
                        log.debug("Using destination (off-peak time, off-peak rate, {}) - {}", userPresentLogMessage, transferRate);
                    } else if (destination.getDestinationPeakRate() != null) {
                        transferRate = destination.getDestinationPeakRate();
                        log.debug("Using destination (peak time, peak rate, {}) - {}", userPresentLogMessage, transferRate);
                    } else if (site.getSitePeakRate() != null) {
                        transferRate = site.getSitePeakRate();
                        log.debug("Using destination (peak time, site peak rate, {}) - {}", userPresentLogMessage, transferRate);
                    } else {
                        transferRate = destination.getDestinationRate();
                        log.debug("Using destination (peak time, default rate, {}) - {}", userPresentLogMessage, transferRate);
                    }
                } else {
                    // No destination matched
                    if (isPeakTime && site.getSitePeakRate() != null) {
                        transferRate = site.getSitePeakRate();
                        log.debug("Using site (peak time, peak rate, {}) - {}", userPresentLogMessage, transferRate);
                    } else if (isPeakTime) {
                        transferRate = site.getSiteRate();
                        log.debug("Using site (peak time, default rate, {}) - {}", userPresentLogMessage, transferRate);
                    } else {
                        transferRate = site.getSiteRate();
                        log.debug("Using site (off-peak time, off-peak rate, {}) - {}", userPresentLogMessage, transferRate);
                    }
                }

                rate = getTransferRate(transferRate, userIsPresent);
            } else {
                // Site not matched, so use default site
                final DefaultSite defaultSite = nus.getDefaultSite();
                final DefaultSite defaultPeakSite = nus.getDefaultPeakSite();
                // The default site path always asks for the WAN rates, never the LAN ones.
                rate = getDefaultSiteRate(defaultSite, defaultPeakSite, isPeakTime, false, userIsPresent);
            }

            if (calculateFutureRate) {
                // Schedule next rate check
                scheduleRateCheck(schedule, timeZone);
            }
        } //end sync

        return rate;
    }

    /**
     * @param kilobits value to convert to bytes
     * @return the converted value in bytes
     */
    @VisibleForTesting
    static long convertKilobitsToBytes(long kilobits) {
        // One kilobit is 1000 bits, which is 125 bytes, so 8 kbps becomes 1000 bytes per second.
        // BigInteger keeps the product exact, and the result is clamped to the long range instead
        // of wrapping.
        BigInteger bi = BigInteger.valueOf(kilobits).multiply(BigInteger.valueOf(125));
        BigInteger maxLong = BigInteger.valueOf(Long.MAX_VALUE);
        BigInteger minLong = BigInteger.valueOf(Long.MIN_VALUE);

        // Ensure no overflow happens.
        if (bi.compareTo(maxLong) == 1) {
            return Long.MAX_VALUE;
        } else if (bi.compareTo(minLong) == -1) {
            return Long.MIN_VALUE;
        }

        return bi.longValue();
    }

    /**
     * @param bytes value to convert to kilobits
     * @return the converted value in kilobits
     */
    @VisibleForTesting
    static long convertBytesToKilobits(long bytes) {
        // Integer division truncates, so 1249 bytes gives 9 kilobits. This is not an exact inverse
        // of convertKilobitsToBytes for clamped or non-multiple values.
        return bytes / 125;
    }

    /**
     * Returns the kilobits per second as converted to bytes per second.
     *
     * @param rate        transfer rate object
     * @param userPresent user presence
     * @return kilobits per second as converted to bytes per second
     */
    @VisibleForTesting
    static long getTransferRate(TransferRate rate, boolean userPresent) {
        // A site, destination or default site lacking the chosen rate object throws
        // IllegalArgumentException here.
        Preconditions.checkArgument(rate != null, "rate is null");

        // Get the correct kilobits per second value
        long kilobitsPerSecond = userPresent ? rate.getUserPresentKilobitsPerSecond() : rate.getUserAwayKilobitsPerSecond();
        return convertKilobitsToBytes(kilobitsPerSecond);
    }

    /**
     * Returns the site that matches the network of the client computer. We iterate through
     * the provided sites one by one. We compare each site's client networks with the client
     * computer's local address and public address, and we return the first matched site.
     * If an active authority session is available, its local address is used for comparison
     * instead of the local address from the client computer object.
     * <p>
     * If no site matched, null is returned.
     *
     * @param sites list
     * @return the site matching the client computer's network
     */
    Site findFirstMatchingSite(List<Site> sites) {
        // Null or empty sites give null, which sends the caller to the default site.
        if (CollectionUtils.isEmpty(sites))
            return null;

        final Computer computer = app.getMyComputer();
        // Without the local computer no site can match, so the default site applies.
        if (computer == null) {
            log.warn("Site mismatch - could not get client computer information");
            return null;
        }

        // Prefer the local address of the active authority session; fall back
        // to the client address from the client's computer object.
        String localAddress = computer.getAddress();
        log.debug("Attempting to obtain local IP address from authority.");

        // The local address of the first session in the peer group replaces the computer's
        // address. Any failure while reading it keeps the computer's address.
        if (app.getPeer().getPeer() != null) {
            try {
                Optional<ISession> activeAuthoritySession = app.getPeer().getPeer().getPeerGroup().getAllSessions()
                    .stream().findFirst();
                if (activeAuthoritySession.isPresent()) {
                    Location location= activeAuthoritySession.get().getLocalLocation();
                    if (location != null) {
                        log.debug("Session is active, obtaining local IP address from session.");
                        localAddress = location.getAddress();
                    }
                }
            } catch (Exception e) {
                log.debug("Could not obtain an active session with authority.");
            }
        }

        // This logs the computer's own address, which may differ from the session-derived
        // localAddress actually used for matching.
        log.debug("Client computer used for matching sites (guid:{} address:{}, publicAddress:{})", computer.getGuid(), computer.getAddress(), computer.getPublicAddress());
        Site matchedSite = null;

        iterate_sites:
        for (Site s : sites) {
            log.debug("Checking if site matches (name:{} client networks:{}, enabled:{})", s.getName(), s.getClientNetworks(), s.getEnabled());
            if (s.getEnabled()) {
                // The site matches if either the local address or the public address falls in one
                // of its client networks. The first enabled match in list order wins.
                if (checkNetworksContain(s.getClientNetworks(), localAddress, computer.getPublicAddress())) {
                    matchedSite = s;
                    log.debug("Site match - site is enabled and within client networks");
                    break iterate_sites;
                } else {
                    log.debug("Site mismatch - client networks do not match network of client (site networks:{}, client networks:{}",
                        s.getClientNetworks(), Arrays.asList(computer.getAddress(), computer.getPublicAddress()));
                }
            } else {
                log.debug("Site mismatch - site is disabled");
            }
        } //end iterate_sites

        return matchedSite;
    }

    /**
     * Returns the destination that matches the destination of the remote backup computer.
     * We iterate through the provided destinations one by one. We compare each destination's
     * destination ids with the guid of the backup computer, and compare each destination's
     * server networks with the location of the backup computer. We return the first matched
     * destination.
     * <p>
     * If no destination matched, null is returned.
     *
     * @param destinations list
     * @return the destination matching the remote backup computer
     */
    @VisibleForTesting
    Destination findFirstMatchingDestination(List<Destination> destinations) {
        if (CollectionUtils.isEmpty(destinations))
            return null;

        final Computer computer = app.getBackupController().getCurrentBackupTargetComputer();
        // With no current backup target, both the guid and the remote location stay null.
        // Guid-based and network-based destinations then cannot match.
        final Long destinationGuid = computer != null ? computer.getDestinationGuid() : null;

        final ISession session = computer != null ? app.getPeer().getSessionForComputer(computer) : null;
        final ILocation location = session != null ? session.getRemoteLocation() : null;

        log.debug("Current backup target computer used for matching destinations ({})",
            computer != null ? String.format("guid:%d, address:%s, publicAddress:%s", computer.getGuid(), computer.getAddress(), computer.getPublicAddress()) : null);
        log.debug("Current backup target location used for matching destinations ({})",
            location != null ? location.getAddress() : null);

        Destination matchedDestination = null;

        iterate_destinations:
        for (Destination d : destinations) {
            log.debug("Checking if destination matches:{}", d);

            // A destination with guids is matched only on guids. Its server networks are never
            // consulted, even when the guid check fails.
            if (CollectionUtils.isNotEmpty(d.getDestinationUids())) {
                if (destinationGuid != null) {
                    if (d.getDestinationUids().contains(destinationGuid)) {
                        matchedDestination = d;
                        log.debug("Destination match - destination guids match a current backup target destination guid");
                        break iterate_destinations;
                    } else {
                        log.debug("Destination mismatch - destination's guids do not contain guid of current backup target (destination guids:{}, target guid:{})",
                            d.getDestinationUids(), destinationGuid);
                    }
                } else {
                    log.debug(
                        "Destination mismatch - destination matching on guids but could not retrieve guid of current backup target (target guid:{})",
                        destinationGuid);
                }
            } else if (CollectionUtils.isNotEmpty(d.getServerNetworks())) {
                if (location != null) {
                    if (checkNetworksContain(d.getServerNetworks(), location.getAddress())) {
                        matchedDestination = d;
                        log.debug("Destination match - destination server networks match current backup target location");
                        break iterate_destinations;
                    } else {
                        log.debug(
                            "Destination mismatch - destination server networks do not match current backup target location (destination networks:{}, target network:{})",
                            d.getServerNetworks(), location.getAddress());
                    }
                } else {
                    log.debug(
                        "Destination mismatch - destination matching on server networks but could not find location of current backup target (target location:{})",
                        location);
                }
            } else if (d.getLan() != null) {
                log.debug("Destination mismatch - destination lan is ignored");
            } else {
                log.warn("Destination mismatch - destination not matching on expected fields");
            }
        } // end iterate_destinations

        return matchedDestination;
    }

    /**
     * Returns true if any of the network addresses match any of the provided networks. False otherwise.
     * Note that networks can contain classless IP address values (i.e. a CIDR network) or just an IP address.
     * <p>
     * Examples:
     * networks  - networks entered by users (e.g. CIDR)
     * addresses - addresses of a client
     *
     * @param networks  network addresses entered by a user
     * @param addresses one or more network addresses
     * @return true if any of the network addresses match any of the provided networks. False otherwise.
     */
    @VisibleForTesting
    boolean checkNetworksContain(Collection<String> networks, String... addresses) {
        // A null network list or no addresses never matches. An empty network list also falls
        // through to false.
        if (addresses.length == 0 || networks == null) {
            return false;
        }

        outer_for:
        for (String ip : networks) {

            // Check CIDR notation
            if (ip.contains("/")) {
                try {
                    final CIDRUtils cidrUtil = new CIDRUtils(ip);
                    for (String s : addresses) {
                        try {
                            if (cidrUtil.isInRange(s != null ? HostAndPortUtil.getHostText(s) : s))
                                return true;
                        } catch (UnknownHostException ignore) {
                        }
                    } // end addresses for-loop
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid CIDR network notation {}", ip);
                }

                // CIDR entries never fall through to the exact-address comparison below.
                continue outer_for;
            }

            // Not a CIDR address so expect an IP address only
            final byte[] ipBytes;
            try {
                ipBytes = InetAddressUtil.getAddressBytes(ip);
            } catch (UnknownHostException e) {
                // An unresolvable network entry is skipped, so one bad entry does not stop the
                // others from matching.
                log.warn("Unknown host in provided networks {}", ip, e);
                continue outer_for;
            }

            // Compare address of the client with our site's network
            for (String s : addresses) {

                // We expect a host (ip address) but not a port
                // However, sometimes public addresses come with :port, so we will get only the host
                if (s != null) {
                    s = HostAndPortUtil.getHostText(s);
                }

                final byte[] clientIpBytes;
                try {
                    clientIpBytes = InetAddressUtil.getAddressBytes(s);
                } catch (UnknownHostException e) {
                    // An unresolvable client address is skipped so the remaining addresses are
                    // still checked.
                    log.warn("Unknown host in given addresses {}", s, e);
                    continue;
                }

                // Entries are compared by raw address bytes, not by their text.
                if (Arrays.equals(clientIpBytes, ipBytes))
                    return true;
            }

        }

        return false;
    }

    /**
     * Returns the correct default rate in bytes per second (taking into consideration network location and peak time).
     *
     * @param defaultSite     object
     * @param defaultPeakSite object
     * @param isPeakTime      flag
     * @param lan             flag
     * @param userIsPresent   user's state
     * @return the correct default rate in bytes per second
     */
    @VisibleForTesting
    static long getDefaultSiteRate(DefaultSite defaultSite, DefaultSite defaultPeakSite, boolean isPeakTime, boolean lan, boolean userIsPresent) {
        // The default site is required, but the peak default site may be null.
        Preconditions.checkArgument(defaultSite != null, "defaultSite is null");

        final String lanLogMessage = lan ? "LAN" : "WAN";
        final String userPresentLogMessage = "user " + (userIsPresent ? "present" : "away");

        final TransferRate transferRate;
        // During peak time the default peak site is used when configured. Otherwise the regular
        // default site applies at all times.
        if (isPeakTime && defaultPeakSite != null) {
            transferRate = lan ? defaultPeakSite.getLanRate() : defaultPeakSite.getWanRate();
            log.debug("Using default site (peak time, peak site, {}, {}, {}) - {}", userPresentLogMessage, lanLogMessage, userPresentLogMessage, transferRate);
        } else if (isPeakTime) {
            transferRate = lan ? defaultSite.getLanRate() : defaultSite.getWanRate();
            log.debug("Using default site (peak time, default site, {}, {}, {}) - {}", userPresentLogMessage, lanLogMessage, userPresentLogMessage, transferRate);
        } else {
            transferRate = lan ? defaultSite.getLanRate() : defaultSite.getWanRate();
            log.debug("Using default site (off-peak time, off-peak site, {}, {}, {}) - {}", userPresentLogMessage, lanLogMessage, userPresentLogMessage, transferRate);
        }

        return getTransferRate(transferRate, userIsPresent);
    }

    @Override
    void start() {
        // Any job left over from a previous start is cancelled before subscribing again.
        cancelScheduledRateCheck();

        final ISettingsManager settings = app.getSettingsManager();
        app.getEventBus().register(this);

        // Fetch the setting and set
        final String sitesSetting = settings.getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SITES);
        setSitesSetting(sitesSetting);
    }

    @Override
    void stop() {
        // Unregistering stops setting updates but does not clear the loaded configuration.
        cancelScheduledRateCheck();
        app.getEventBus().unregister(this);
    }

    @Override
    boolean isActive() {
        // Active only when a configuration is loaded and enabled.
        return nus != null && nus.getEnabled();
    }

    /**
     * A blank setting clears the configuration and makes this limit inactive.
     */
    private void setSitesSetting(String sitesSetting) {
        if (StringUtils.isBlank(sitesSetting)) {
            nus = null;
        } else {
            try {
                // A setting that fails to parse leaves the previously loaded configuration in
                // place.
                nus = NetworkUtilizationSitesJSONAdapter.fromJson(sitesSetting);
            } catch (Exception e) {
                log.warn("Unable to set site bandwidth rate limit, reason: {}", e.toString());
                log.debug("", e);
            }
        }
    }

    @Subscribe
    public void handleSettingsEvent(SettingsUpdateNotification evt) {
        try {
            final SettingValue updated = evt.getUpdatedGeneralSettingForKey((SettingDefinition) DEVICE_NETWORK_UTILIZATION_SITES);
            if (updated != null) {
                log.debug("Sites setting updated.");
                setSitesSetting(updated.getValue());
            }

            // idleCheck runs after every settings notification, even when this setting did not
            // change.
            app.getBackupController().idleCheck();
        } catch (Exception e) {
            log.warn("Unable to set site bandwidth rate limit, failed to handle settings event={}", evt, e);
        }
    }

    @Override
    public String toString() {
        return String.format("isActive=%s, nus=%s", isActive(), nus);
    }

    @Override
    BandwidthDatarateServiceManager.ServiceType getType() {
        return BandwidthDatarateServiceManager.ServiceType.SITE;
    }

    private void cancelScheduledRateCheck() {
        synchronized (jobLock) {
            if (job != null) {
                // Passing false lets a job that is already running finish rather than interrupting
                // it.
                job.cancel(false);
                job = null;
            }
        }
    }

    /**
     * Schedules a job to check the rate based upon what time it is.
     *
     * @param schedule object
     * @param timeZone which is the timezone the schedule is in
     * @return true if rate check scheduled; false otherwise
     */
    private boolean scheduleRateCheck(NetworkUtilizationSites.Schedule schedule, TimeZone timeZone) {
        // Without a schedule no job is set, so the rate only changes on the next explicit call.
        if (schedule == null) {
            return false;
        }

        final long timeInMillis = Time.getNowInMillis();
        long nextPeakChangeInterval = 0;

        // Attempt to get the next peak change time
        nextPeakChangeInterval = NetworkUtilizationSites.getNextPeakChangeInterval(schedule,
            timeZone == null ? TimeZone.getDefault() : timeZone,
            timeInMillis,
            MINIMUM_DELAY_BETWEEN_JOBS_IN_MILLIS);

        final long timeOfScheduledCheck = timeInMillis + nextPeakChangeInterval;
        // A non-positive interval means no future peak change could be computed, so no job is
        // scheduled.
        if (nextPeakChangeInterval > 0) {
            log.debug("Scheduling next bandwidth rate check for ({}) local time.", new Date(timeOfScheduledCheck));
            // Schedule the job for the future
            synchronized (jobLock) {
                // Storing the future under jobLock lets cancelScheduledRateCheck and the test
                // accessors see it consistently.
                job = scheduler.schedule(new SiteBandwidthRateLimitJob(), nextPeakChangeInterval, TimeUnit.MILLISECONDS);
            }
        } else {
            log.warn("Failed to scheduled a rate check.");
        }

        return nextPeakChangeInterval > 0;
    }

    @VisibleForTesting
    boolean isJobScheduled() {
        synchronized (jobLock) {
            // A job whose delay has reached zero or passed counts as not scheduled.
            return job != null && job.getDelay(TimeUnit.MILLISECONDS) > 0;
        }
    }

    @VisibleForTesting
    long getTimeUntilScheduledJob() {
        synchronized (jobLock) {
            long time = (job != null) ? job.getDelay(TimeUnit.MILLISECONDS) : 0;
            // Negative delays of overdue jobs are reported as zero.
            return time > 0 ? time : 0;
        }
    }

    /**
     * This updates the bandwidth rate limit as scheduled.
     */
    private class SiteBandwidthRateLimitJob implements Runnable {

        @Override
        public void run() {
            log.debug("Updating the bandwidth rate limit as scheduled");
            // The job does not compute a rate itself. It triggers the backup controller's idle
            // check.
            app.getBackupController().idleCheck();
        }

    }

}
