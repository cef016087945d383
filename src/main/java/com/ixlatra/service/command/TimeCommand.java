/*
 * Shows or shifts the application clock kept by Time. No argument or "show" prints the current
 * time, "reset" or "now" clears any override, and anything else is parsed by TimeValue as either
 * an absolute date with an optional time or a signed relative offset. TimeValue fills at most one
 * of millis and date, and execute applies whichever is set, checking the offset first. Input that
 * fits neither form yields "Command not understood" with the current time.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.utils.Time;

import java.util.Date;
import java.util.regex.Pattern;

public class TimeCommand extends ACommonCommand {

    /**
     * Parses the command arguments; args[0] must exist, which execute ensures by handling the
     * empty case first.
     */
    static class TimeValue {
        private static final String dateFormat = "yyyy/MM/dd";

        private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

        private static final Pattern datePattern = Pattern.compile("\\d{4}[/-]\\d{2}[/-]\\d{2}");

        private static final Pattern offsetPattern = Pattern.compile("^([+-]?\\d+)\\s+(i?year|years|month|months|week|weeks|day|days|hour|hours|hr|min|minute|minutes)");

        String format = dateFormat;

        long millis = 0L;

        Date date = null;

        TimeValue(String... args) throws Exception {
            // Dashes or slashes are accepted as separators and turned into slashes, e.g.
            // "2024-03-05" becomes "2024/03/05".
            if (datePattern.matcher(args[0]).matches()) {
                String newTime = args[0].replaceAll("-", "/");
                // A second argument is taken as the time of day, which switches to the
                // minute-precision format; arguments past the second are ignored.
                if (args.length > 1) {
                    newTime += " " + args[1];
                    format = dateTimeFormat;
                }
                date = Time.parseDateFromString(format, newTime);
            } else if (args.length > 1) {
                final String offset = args[0] + " " + args[1];
                // This requires a signed integer followed by a unit word; a number too large for
                // an int makes Integer.valueOf throw, and the exception leaves execute.
                if (offsetPattern.matcher(offset).matches()) {
                    int num = Integer.valueOf(args[0].replace("+", ""));
                    final String scale = args[1].toLowerCase();
                    // Units are matched by prefix in this order, with a year counted as 365 days
                    // and a month as 30 days, and "hr" falls into the hour branch. The long first
                    // factor keeps the product in long arithmetic, e.g. "7 days" gives
                    // 24*60*60*1000*7 = 604800000.
                    if (scale.startsWith("year")) {
                        millis = 365L * 24 * 60 * 60 * 1000 * num;
                    } else if (scale.startsWith("mo")) {
                        millis = 30L * 24 * 60 * 60 * 1000 * num;
                    } else if (scale.startsWith("w")) {
                        millis = 7L * 24 * 60 * 60 * 1000 * num;
                    } else if (scale.startsWith("day")) {
                        millis = 24L * 60 * 60 * 1000 * num;
                    } else if (scale.startsWith("h")) {
                        millis = 60L * 60 * 1000 * num;
                    } else if (scale.startsWith("min")) {
                        millis = 60L * 1000 * num;
                    }
                }
            }
        }
    }

    private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
        } else {
            final String first = args[0];
            if (first.equalsIgnoreCase("show")) {
                result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
            } else if (first.equalsIgnoreCase("reset") ||
                    first.equalsIgnoreCase("now")) {
                // No result text is set for reset.
                Time.resetNow();
            } else {
                final TimeValue v = new TimeValue(args);
                // An offset of zero such as "0 days" leaves millis at 0 and date null, so it ends
                // as not understood.
                if (v.millis != 0) {
                    Time.setOffset(v.millis);
                    result.setResult("Time offset set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
                } else if (v.date != null) {
                    Time.setNow(v.date);
                    result.setResult("Absolute time set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
                } else {
                    result.setResult("Command not understood \n" +
                            "Time: " + Time.getCurrentTimeString(dateTimeFormat));
                }
            }
        }
    }

    /**
     * These asserts run only when the JVM is started with assertions enabled.
     */
    public static void main(String[] args) throws Exception {
        assert (new TimeValue("2222-22-22").date != null);
        assert (new TimeValue("2222-22-22", "22:22").date != null);
        assert (new TimeValue("-1", "hour").millis == -3600000);
        assert (new TimeValue("+1", "min").millis == 60000);
        assert (new TimeValue("7", "days").millis == 604800000);
    }
}
