package com.lorbetec.net.proxy.pac.parser;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The functions a proxy auto-config script may call (the Netscape PAC functions), bound into the
 * JavaScript sandbox as executable host objects.
 */
final class PacScriptMethods {

    private static final List<String> DAYS = List.of("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
    private static final List<String> MONTHS = List.of("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP",
            "OCT", "NOV", "DEC");

    private PacScriptMethods() {
    }

    private static String str(Value[] args, int i) {
        return i < args.length && !args[i].isNull() ? (args[i].isString() ? args[i].asString() : args[i].toString()) : "";
    }

    private static InetAddress resolve(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The arguments as strings, without a last "GMT"; whether it was there is the first element.
     */
    private static List<String> argsWithoutGmt(Value[] args, boolean[] gmt) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            list.add(str(args, i));
        }
        gmt[0] = !list.isEmpty() && list.get(list.size() - 1).equalsIgnoreCase("GMT");
        if (gmt[0]) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    private static LocalDateTime now(boolean gmt) {
        return gmt ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.now();
    }

    /**
     * lower <= value <= upper, wrapping round when lower is above upper.
     */
    private static boolean inRange(long value, long lower, long upper) {
        return lower <= upper ? value >= lower && value <= upper : value >= lower || value <= upper;
    }

    static final class IsPlainHostNameFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            return !str(args, 0).contains(".");
        }
    }

    static final class DnsDomainIsFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            return str(args, 0).toLowerCase(Locale.ROOT).endsWith(str(args, 1).toLowerCase(Locale.ROOT));
        }
    }

    static final class LocalHostOrDomainIsFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            String host = str(args, 0);
            String hostDom = str(args, 1);
            if (host.equalsIgnoreCase(hostDom)) {
                return true;
            }
            int dot = hostDom.indexOf('.');
            return !host.contains(".") && dot > 0 && host.equalsIgnoreCase(hostDom.substring(0, dot));
        }
    }

    static final class IsResolvableFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            return resolve(str(args, 0)) != null;
        }
    }

    static final class DnsResolveFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            InetAddress a = resolve(str(args, 0));
            return a == null ? null : a.getHostAddress();
        }
    }

    static final class DnsDomainLevelsFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            return (int) str(args, 0).chars().filter(c -> c == '.').count();
        }
    }

    static final class MyIpAddressFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni.isUp() && !ni.isLoopback()) {
                        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                            if (a instanceof Inet4Address) {
                                return a.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                // fall back to the loopback address
            }
            return "127.0.0.1";
        }
    }

    /**
     * isInNet(host, pattern, mask): the host's IPv4 address under the mask equals the pattern.
     */
    static final class IsInNetProxy implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            InetAddress host = resolve(str(args, 0));
            InetAddress pattern = resolve(str(args, 1));
            InetAddress mask = resolve(str(args, 2));
            if (!(host instanceof Inet4Address) || !(pattern instanceof Inet4Address) || !(mask instanceof Inet4Address)) {
                return false;
            }
            byte[] h = host.getAddress();
            byte[] p = pattern.getAddress();
            byte[] m = mask.getAddress();
            for (int i = 0; i < 4; i++) {
                if ((h[i] & m[i]) != (p[i] & m[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * shExpMatch(str, shexp): shell expression match, with * and ? as the only wildcards.
     */
    static final class ShExpMatchFunction implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            StringBuilder regex = new StringBuilder();
            for (char c : str(args, 1).toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(str(args, 0)).matches();
        }
    }

    /**
     * weekdayRange(wd1[, wd2][, "GMT"]), days as SUN..SAT.
     */
    static final class WeekdayRangeProxy implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            boolean[] gmt = new boolean[1];
            List<String> a = argsWithoutGmt(args, gmt);
            if (a.isEmpty()) {
                return false;
            }
            int today = now(gmt[0]).getDayOfWeek().getValue() % 7;
            int first = DAYS.indexOf(a.get(0).toUpperCase(Locale.ROOT));
            int last = a.size() > 1 ? DAYS.indexOf(a.get(1).toUpperCase(Locale.ROOT)) : first;
            return first >= 0 && last >= 0 && inRange(today, first, last);
        }
    }

    /**
     * dateRange with days (1-31), months (JAN..DEC) and years (four digits): one date, or a lower
     * and an upper date built of the same fields, optionally followed by "GMT".
     */
    static final class DateRangeProxy implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            boolean[] gmt = new boolean[1];
            List<String> a = argsWithoutGmt(args, gmt);
            if (a.isEmpty() || a.size() > 6) {
                return false;
            }
            LocalDateTime now = now(gmt[0]);
            if (a.size() == 1 || a.size() == 3) {
                for (String field : a) {
                    if (key(List.of(field), now) != value(List.of(field))) {
                        return false;
                    }
                }
                return true;
            }
            List<String> lower = a.subList(0, a.size() / 2);
            List<String> upper = a.subList(a.size() / 2, a.size());
            long current = key(lower, now);
            long lo = value(lower);
            long hi = value(upper);
            boolean hasYear = lower.stream().anyMatch(f -> isYear(f));
            return hasYear ? current >= lo && current <= hi : inRange(current, lo, hi);
        }

        private static boolean isYear(String f) {
            return f.matches("\\d{3,}");
        }

        /**
         * The date's year, month and day as one number, taking only the fields that occur in the list.
         */
        private static long key(List<String> fields, LocalDateTime now) {
            long k = 0;
            if (fields.stream().anyMatch(f -> isYear(f))) {
                k = now.getYear();
            }
            if (fields.stream().anyMatch(f -> MONTHS.contains(f.toUpperCase(Locale.ROOT)))) {
                k = k * 100 + now.getMonthValue();
            }
            if (fields.stream().anyMatch(f -> f.matches("\\d{1,2}"))) {
                k = k * 100 + now.getDayOfMonth();
            }
            return k;
        }

        private static long value(List<String> fields) {
            long year = 0;
            long month = 0;
            long day = 0;
            boolean hasMonth = false;
            boolean hasDay = false;
            for (String f : fields) {
                if (isYear(f)) {
                    year = Long.parseLong(f);
                } else if (MONTHS.contains(f.toUpperCase(Locale.ROOT))) {
                    month = MONTHS.indexOf(f.toUpperCase(Locale.ROOT)) + 1;
                    hasMonth = true;
                } else if (f.matches("\\d{1,2}")) {
                    day = Long.parseLong(f);
                    hasDay = true;
                }
            }
            long k = year;
            if (hasMonth) {
                k = k * 100 + month;
            }
            if (hasDay) {
                k = k * 100 + day;
            }
            return k;
        }
    }

    /**
     * timeRange(hour), timeRange(h1, h2), timeRange(h1, m1, h2, m2) or timeRange(h1, m1, s1, h2, m2,
     * s2), optionally followed by "GMT". A range includes its start and excludes its end.
     */
    static final class TimeRangeProxy implements ProxyExecutable {
        @Override
        public Object execute(Value... args) {
            boolean[] gmt = new boolean[1];
            List<String> a = argsWithoutGmt(args, gmt);
            LocalDateTime now = now(gmt[0]);
            try {
                int[] n = a.stream().mapToInt(s -> (int) Double.parseDouble(s)).toArray();
                int seconds = now.getHour() * 3600 + now.getMinute() * 60 + now.getSecond();
                switch (n.length) {
                    case 1:
                        return now.getHour() == n[0];
                    case 2:
                        return within(seconds, n[0] * 3600, n[1] * 3600);
                    case 4:
                        return within(seconds, n[0] * 3600 + n[1] * 60, n[2] * 3600 + n[3] * 60);
                    case 6:
                        return within(seconds, n[0] * 3600 + n[1] * 60 + n[2], n[3] * 3600 + n[4] * 60 + n[5]);
                    default:
                        return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        private static boolean within(int value, int start, int end) {
            return start <= end ? value >= start && value < end : value >= start || value < end;
        }
    }
}
