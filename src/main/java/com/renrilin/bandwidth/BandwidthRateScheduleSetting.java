/*
 * Holds a weekly peak-hours schedule with one PeakHours entry per Day and answers whether the
 * current local time falls inside peak hours. Until setBandwidthRateSchedule succeeds, the
 * schedule is 09:00 to 17:00 on Monday to Friday, with Saturday and Sunday excluded.
 * setBandwidthRateSchedule lower-cases the JSON and parses it with Gson, registering
 * DayDeserializer for Day and SettingDeserializer for PeakHours. It checks that all seven days are
 * present and only then swaps in the new map. isPeak reads the clock through getCurrentDateTime so
 * tests can control it.
 */
package com.renrilin.bandwidth;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Using the schedule object, or by setting the bandwidth rate schedule, the
 * schedule can be represented by storing the time as a pair in a map with the
 * corresponding key as the day.
 * 
 * */
class BandwidthRateScheduleSetting {

    private static final Logger log = LoggerFactory.getLogger(BandwidthRateScheduleSetting.class);

    /**
     * Turns one day's JSON object into PeakHours and converts each check failure into a
     * JsonParseException. Keys are matched in lower case because the whole input is lower-cased
     * before parsing.
     */
    private static class SettingDeserializer implements JsonDeserializer<PeakHours> {

        @Override
        public PeakHours deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context)
                throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            try {
                Preconditions.checkArgument(jsonObject.has("included"), "Missing required field: included");
                Preconditions.checkArgument(jsonObject.has(KEY_START_TIME_OF_DAY),
                        "Missing required field: startTimeOfDay");
                Preconditions.checkArgument(jsonObject.has(KEY_END_TIME_OF_DAY), "Missing required field: endTimeOfDay");
            } catch (final IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage());
            }
            final boolean included = jsonObject.getAsJsonPrimitive("included").getAsBoolean();
            final String startTimeOfDay = jsonObject.getAsJsonPrimitive(KEY_START_TIME_OF_DAY).getAsString();
            final String endTimeOfDay = jsonObject.getAsJsonPrimitive(KEY_END_TIME_OF_DAY).getAsString();

            try {
                final String errMsg = "Invalid format for %s: %s, expected: %s";
                // The regex only checks the shape, two digits, a colon and two digits. Whether the
                // hour and minute are in range is left to the formatter below.
                Preconditions.checkArgument(startTimeOfDay.matches("\\d\\d:\\d\\d"),
                        String.format(errMsg, "startTimeOfDay", startTimeOfDay, TIME_FORMAT));
                Preconditions.checkArgument(endTimeOfDay.matches("\\d\\d:\\d\\d"),
                        String.format(errMsg, "endTimeOfDay", endTimeOfDay, TIME_FORMAT));
            } catch (final IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage());
            }

            final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(TIME_FORMAT);
            final PeakHours peakHours = new PeakHours();
            peakHours.included = included;
            // parseDateTime produces a full date-time, and only the time of day is kept.
            peakHours.startTimeOfDay = dateTimeFormatter.parseDateTime(startTimeOfDay).toLocalTime();
            peakHours.endTimeOfDay = dateTimeFormatter.parseDateTime(endTimeOfDay).toLocalTime();

            // Equal start and end times are accepted, but 22:00 to 06:00 is rejected, so a peak
            // window cannot span midnight.
            if (peakHours.endTimeOfDay.isBefore(peakHours.startTimeOfDay)) {
                throw new JsonParseException("Invalid peak hours, start peak time after end peak time");
            }

            return peakHours;
        }
    }

    private static class DayDeserializer implements JsonDeserializer<Day> {

        @Override
        public Day deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context)
                throws JsonParseException {
            // Used for the map keys: "mon" from the lower-cased input becomes MON, and an unknown
            // name makes valueOf throw IllegalArgumentException.
            return Day.fromString(json.getAsString());
        }
    }

    /**
     * Constant names match the English short day names that isPeak prints with the pattern EE,
     * such as "Wed".
     */
    private enum Day {
        SUN, MON, TUE, WED, THU, FRI, SAT;
        public static Day fromString(final String day) {
            return Day.valueOf(day.toUpperCase(Locale.ROOT));
        }
    }

    private static class PeakHours {
        public boolean included;
        @SerializedName("starttimeofday")
        public LocalTime startTimeOfDay;
        @SerializedName("endtimeofday")
        public LocalTime endTimeOfDay;

        @Override
        public String toString() {
            return String.format("included=%s, startTimeOfDay=%s, endTimeOfDay=%s", included, startTimeOfDay,
                    endTimeOfDay);
        }
    }

    private static final String KEY_START_TIME_OF_DAY = "starttimeofday";
    private static final String KEY_END_TIME_OF_DAY = "endtimeofday";
    private static final String TIME_FORMAT = "HH:mm";

    /**
     * These defaults feed the schedule map until a JSON schedule replaces it.
     */
    private static final boolean DEFAULT_DAY_INCLUDED = true;
    private static final LocalTime DEFAULT_DAY_START_TIME_OF_DAY = new LocalTime(9, 0);
    private static final LocalTime DEFAULT_DAY_END_TIME_OF_DAY = new LocalTime(17, 0);

    /**
     * Maps.asMap returns a live view that calls apply on every lookup, so each get on the default
     * schedule builds a fresh PeakHours.
     */
    @VisibleForTesting
    Map<Day, PeakHours> schedule = Maps.asMap(Sets.newHashSet(Day.values()), new Function<Day, PeakHours>() {

        @Override
        public PeakHours apply(final Day input) {
            final PeakHours peakHours = new PeakHours();
            peakHours.startTimeOfDay = DEFAULT_DAY_START_TIME_OF_DAY;
            peakHours.endTimeOfDay = DEFAULT_DAY_END_TIME_OF_DAY;
            // Only SAT and SUN are excluded; the named weekdays fall through together with default
            // to DEFAULT_DAY_INCLUDED.
            switch (input) {
            case SAT:
            case SUN:
                peakHours.included = false;
                break;
            case FRI:
            case MON:
            case THU:
            case TUE:
            case WED:
            default:
                peakHours.included = DEFAULT_DAY_INCLUDED;
                break;
            }
            return peakHours;
        }
    });

    public BandwidthRateScheduleSetting() {
        // Do nothing
    }

    public void setBandwidthRateSchedule(final String jsonSchedule) {

        final Type t = new TypeToken<Map<Day, PeakHours>>() {
        }.getType();
        final Gson gson = new GsonBuilder().registerTypeAdapter(Day.class, new DayDeserializer())
                .registerTypeAdapter(PeakHours.class, new SettingDeserializer()).create();
        // Lower-casing makes day names and field keys case-insensitive, so "MON" and
        // "StartTimeOfDay" both match; the HH:mm values contain only digits and a colon, so they
        // are unchanged.
        final Map<Day, PeakHours> schedule = gson.fromJson(jsonSchedule.toLowerCase(), t);
        // Validation runs before the assignment, so a failing schedule leaves the previous one in
        // force.
        this.validateSchedule(schedule);
        this.schedule = schedule;
    }

    private void validateSchedule(final Map<Day, PeakHours> schedule) {
        // A map cannot hold a day twice, so any size other than seven means days are missing; they
        // are found by removing the present keys from the list of all days.
        if (schedule.keySet().size() != Day.values().length) {
            final List<Day> missingDays = Lists.newArrayList(Day.values());
            missingDays.removeAll(Sets.newHashSet(schedule.keySet()));
            final String msg = String.format("Schedule incomplete, days missing: %s", missingDays.toString());
            log.debug(msg);
            throw new DebugRuntimeException(msg);
        }
    }

    public boolean isPeak() {

        final LocalDateTime currentDateTime = this.getCurrentDateTime();
        // For example, a Wednesday prints as "Wed", which fromString turns into WED.
        // Locale.ENGLISH keeps the name independent of the system language.
        final Day currentDay = Day.fromString(DateTimeFormat.forPattern("EE").withLocale(Locale.ENGLISH)
                .print(currentDateTime));
        final PeakHours peakHours = this.schedule.get(currentDay);

        if (!peakHours.included) {
            /*
             * if the day is not included, we should never indicate that we are
             * during the peak
             */
            return false;
        }

        final LocalTime currentTime = currentDateTime.toLocalTime();

        // Both bounds are inclusive: with 09:00 to 17:00, both 09:00 and 17:00 count as peak, but
        // 17:00:01 does not.
        if (currentTime.isBefore(peakHours.startTimeOfDay)) {
            return false;
        }

        if (currentTime.isAfter(peakHours.endTimeOfDay)) {
            return false;
        }

        return true;
    }

    /**
     * This is the only clock read in isPeak; it uses the default time zone, and a test subclass
     * can return a fixed time.
     */
    @VisibleForTesting
    LocalDateTime getCurrentDateTime() {
        return new LocalDateTime();
    }

    @Override
    public String toString() {
        return this.schedule.toString();
    }

}
