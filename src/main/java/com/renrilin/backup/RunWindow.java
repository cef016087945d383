package com.renrilin.backup;

import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * When backup may run: always, or each selected day between a start and an end time of day
 * ("HH:mm", local time). An end at or before the start runs past midnight into the next day.
 */
public class RunWindow implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int MILLIS_PER_MINUTE = 60000;

    private boolean alwaysRun = true;
    private String startTimeOfDay = "00:00";
    private String endTimeOfDay = "00:00";
    private List<DayOfWeek> days = new ArrayList<>(Arrays.asList(DayOfWeek.values()));

    public boolean isAlwaysRun() {
        return alwaysRun;
    }

    public String getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public String getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public int getStartTimeOfDayInMillis() throws ParseException {
        return parseTimeOfDay(startTimeOfDay);
    }

    public int getEndTimeOfDayInMillis() throws ParseException {
        return parseTimeOfDay(endTimeOfDay);
    }

    /** True when backup may run now. */
    public boolean within() throws ParseException {
        return alwaysRun || isWithin(Time.getNowInMillis());
    }

    /**
     * The first time at or after {@code from} that backup may run; empty when no day is selected.
     */
    public Optional<Date> getNextRunTime(Date from) throws ParseException {
        if (alwaysRun || isWithin(from.getTime())) {
            return Optional.of(from);
        }
        if (days == null || days.isEmpty()) {
            return Optional.empty();
        }
        final int start = getStartTimeOfDayInMillis();
        final ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(from.getTime()).atZone(zone).toLocalDate();
        for (int i = 0; i <= 7; i++, day = day.plusDays(1)) {
            final long candidate = day.atStartOfDay(zone).toInstant().toEpochMilli() + start;
            if (candidate >= from.getTime() && days.contains(day.getDayOfWeek())) {
                return Optional.of(new Date(candidate));
            }
        }
        return Optional.empty();
    }

    private boolean isWithin(long millis) throws ParseException {
        if (days == null || days.isEmpty()) {
            return false;
        }
        final int start = getStartTimeOfDayInMillis();
        final int end = getEndTimeOfDayInMillis();
        final LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        final int timeOfDay = at.toLocalTime().toSecondOfDay() * 1000;
        if (start < end) {
            return days.contains(at.getDayOfWeek()) && timeOfDay >= start && timeOfDay < end;
        }
        // The window runs past midnight: before the end it belongs to the previous day's window.
        if (timeOfDay >= start) {
            return days.contains(at.getDayOfWeek());
        }
        return timeOfDay < end && days.contains(at.getDayOfWeek().minus(1));
    }

    private static int parseTimeOfDay(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("No time of day", 0);
        }
        final String[] parts = time.trim().split(":");
        try {
            final int hours = Integer.parseInt(parts[0]);
            final int minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (parts.length > 2 || hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                throw new ParseException("Invalid time of day: " + time, 0);
            }
            return (hours * 60 + minutes) * MILLIS_PER_MINUTE;
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid time of day: " + time, 0);
        }
    }

    @Override
    public String toString() {
        return "RunWindow[alwaysRun=" + alwaysRun + ", start=" + startTimeOfDay + ", end=" + endTimeOfDay + ", days=" + days + "]";
    }
}
