package com.renrilin.bandwidth;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The network utilization sites setting: per site (matched by client network) and destination
 * (matched by guid or server network) transfer rates, with peak-time schedules and defaults for
 * devices no site matches. Read from JSON by NetworkUtilizationSitesJSONAdapter.
 */
public class NetworkUtilizationSites {

    private boolean enabled;
    private boolean scheduleEnabled;
    private Schedule defaultSchedule;
    private String defaultTimeZone;
    private DefaultSite defaultSite;
    private DefaultSite defaultPeakSite;
    private List<Site> sites;

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getScheduleEnabled() {
        return scheduleEnabled;
    }

    public Schedule getDefaultSchedule() {
        return defaultSchedule;
    }

    public String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public DefaultSite getDefaultSite() {
        return defaultSite;
    }

    public DefaultSite getDefaultPeakSite() {
        return defaultPeakSite;
    }

    public List<Site> getSites() {
        return sites;
    }

    /**
     * The time zone of an id, or null for a null id. An unknown id gives GMT.
     */
    public static TimeZone getTimeZoneFromTimeZoneId(String timeZoneId) {
        return timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * Whether the time falls in the schedule's peak hours of its day, in the time zone (or the
     * default zone when null). No schedule means never peak.
     */
    public static boolean isPeakTime(Schedule schedule, TimeZone timeZone, long timeInMillis) {
        if (schedule == null) {
            return false;
        }
        ZonedDateTime time = toZoned(timeZone, timeInMillis);
        PeakHours hours = schedule.getPeakHours(time.getDayOfWeek());
        if (hours == null || !hours.included) {
            return false;
        }
        LocalTime t = time.toLocalTime();
        return !t.isBefore(hours.start()) && t.isBefore(hours.end());
    }

    /**
     * Milliseconds from the time to the next start or end of peak hours, but at least
     * minimumDelayInMillis; 0 when the schedule has no peak hours in the coming week.
     */
    public static long getNextPeakChangeInterval(Schedule schedule, TimeZone timeZone, long timeInMillis,
            long minimumDelayInMillis) {
        ZonedDateTime now = toZoned(timeZone, timeInMillis);
        for (int day = 0; day <= 7; day++) {
            ZonedDateTime date = now.plusDays(day);
            PeakHours hours = schedule.getPeakHours(date.getDayOfWeek());
            if (hours == null || !hours.included) {
                continue;
            }
            for (LocalTime boundary : new LocalTime[] { hours.start(), hours.end() }) {
                ZonedDateTime change = date.with(boundary);
                if (change.isAfter(now)) {
                    long interval = change.toInstant().toEpochMilli() - timeInMillis;
                    return Math.max(interval, minimumDelayInMillis);
                }
            }
        }
        return 0;
    }

    private static ZonedDateTime toZoned(TimeZone timeZone, long timeInMillis) {
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        return Instant.ofEpochMilli(timeInMillis).atZone(zone.toZoneId());
    }

    @Override
    public String toString() {
        return "NetworkUtilizationSites[enabled=" + enabled + ", scheduleEnabled=" + scheduleEnabled + ", defaultTimeZone="
                + defaultTimeZone + ", defaultSchedule=" + defaultSchedule + ", defaultSite=" + defaultSite
                + ", defaultPeakSite=" + defaultPeakSite + ", sites=" + sites + "]";
    }

    /**
     * Peak hours by day; days are keyed by their three-letter name in any case (MON, tue, ...).
     */
    public static class Schedule {

        private Map<String, PeakHours> days;

        PeakHours getPeakHours(DayOfWeek day) {
            if (days == null) {
                return null;
            }
            String key = day.name().substring(0, 3);
            for (Map.Entry<String, PeakHours> entry : days.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "Schedule" + days;
        }
    }

    /**
     * Peak hours of one day, "HH:mm" to "HH:mm", end excluded.
     */
    public static class PeakHours {

        private boolean included;
        private String startTimeOfDay;
        private String endTimeOfDay;

        LocalTime start() {
            return LocalTime.parse(startTimeOfDay);
        }

        LocalTime end() {
            return LocalTime.parse(endTimeOfDay);
        }

        @Override
        public String toString() {
            return "[included=" + included + ", " + startTimeOfDay + "-" + endTimeOfDay + "]";
        }
    }

    /**
     * Rates in kilobits per second while the user is present and away; 0 means unlimited.
     */
    public static class TransferRate {

        private long userPresentKilobitsPerSecond;
        private long userAwayKilobitsPerSecond;

        public long getUserPresentKilobitsPerSecond() {
            return userPresentKilobitsPerSecond;
        }

        public long getUserAwayKilobitsPerSecond() {
            return userAwayKilobitsPerSecond;
        }

        @Override
        public String toString() {
            return "TransferRate[present=" + userPresentKilobitsPerSecond + " kbps, away=" + userAwayKilobitsPerSecond + " kbps]";
        }
    }

    public static class DefaultSite {

        private TransferRate lanRate;
        private TransferRate wanRate;

        public TransferRate getLanRate() {
            return lanRate;
        }

        public TransferRate getWanRate() {
            return wanRate;
        }

        @Override
        public String toString() {
            return "DefaultSite[lan=" + lanRate + ", wan=" + wanRate + "]";
        }
    }

    public static class Site {

        private String name;
        private boolean enabled;
        private List<String> clientNetworks;
        private boolean siteScheduleEnabled;
        private Schedule siteSchedule;
        private String timeZone;
        private TransferRate siteRate;
        private TransferRate sitePeakRate;
        private List<Destination> destinations;

        public String getName() {
            return name;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public List<String> getClientNetworks() {
            return clientNetworks;
        }

        public boolean getSiteScheduleEnabled() {
            return siteScheduleEnabled;
        }

        public Schedule getSiteSchedule() {
            return siteSchedule;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public TransferRate getSiteRate() {
            return siteRate;
        }

        public TransferRate getSitePeakRate() {
            return sitePeakRate;
        }

        public List<Destination> getDestinations() {
            return destinations;
        }

        @Override
        public String toString() {
            return "Site[name=" + name + ", enabled=" + enabled + ", clientNetworks=" + clientNetworks + ", siteRate="
                    + siteRate + ", sitePeakRate=" + sitePeakRate + ", destinations=" + destinations + "]";
        }
    }

    public static class Destination {

        private List<Long> destinationUids;
        private List<String> serverNetworks;
        private Boolean lan;
        private TransferRate destinationRate;
        private TransferRate destinationPeakRate;

        public List<Long> getDestinationUids() {
            return destinationUids;
        }

        public List<String> getServerNetworks() {
            return serverNetworks;
        }

        public Boolean getLan() {
            return lan;
        }

        public TransferRate getDestinationRate() {
            return destinationRate;
        }

        public TransferRate getDestinationPeakRate() {
            return destinationPeakRate;
        }

        @Override
        public String toString() {
            return "Destination[uids=" + destinationUids + ", serverNetworks=" + serverNetworks + ", lan=" + lan
                    + ", rate=" + destinationRate + ", peakRate=" + destinationPeakRate + "]";
        }
    }
}
