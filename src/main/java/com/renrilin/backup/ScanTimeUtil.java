package com.renrilin.backup;

import com.renrilin.utils.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Scan scheduling: a scan interval of whole days makes a daily scan at the set's scan time
 * ("HH:mm", local time); any other interval counts from the last scan.
 */
public class ScanTimeUtil {

    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    private static final LocalTime DEFAULT_SCAN_TIME = LocalTime.of(3, 0);

    public Optional<LocalTime> parseTimeOption(String time) {
        try {
            return Optional.of(LocalTime.parse(time.trim()));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    /** The parsed time, or 03:00 when the text is missing or not a time. */
    public LocalTime parseTimeSafe(String time) {
        return time == null ? DEFAULT_SCAN_TIME : parseTimeOption(time).orElse(DEFAULT_SCAN_TIME);
    }

    public boolean isScheduledDailyScan(long scanInterval) {
        return scanInterval > 0 && scanInterval % DAY_MS == 0;
    }

    /** True when the last success is older than the latest scheduled scan that has come due. */
    public boolean missedScheduledDailyScan(LocalTime scanTime, long scanInterval, long lastScanSucceededTime) {
        final long now = Time.getNowInMillis();
        long lastScheduled = todayAt(scanTime, now);
        if (lastScheduled > now) {
            lastScheduled -= DAY_MS;
        }
        return lastScanSucceededTime < lastScheduled - (scanInterval - DAY_MS);
    }

    /** Milliseconds until the scan time next comes round. */
    public long getDelayUntilScheduledDailyScan(LocalTime scanTime, long scanInterval) {
        final long now = Time.getNowInMillis();
        long next = todayAt(scanTime, now);
        if (next <= now) {
            next += DAY_MS;
        }
        return next - now;
    }

    private static long todayAt(LocalTime time, long now) {
        final ZoneId zone = ZoneId.systemDefault();
        final LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        return today.atTime(time).atZone(zone).toInstant().toEpochMilli();
    }
}
