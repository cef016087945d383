// Stand-in for the vendor's stats library, written from its callers: named groups of statistics logged at intervals.
package com.renrilin.utils.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

/**
 * Groups of statistics. An update that comes once a group's log interval has passed logs the group
 * on one line ("STATS:: group a=1.00, b=2.00") and starts a new interval.
 */
public class C42StatAggregator {

    private static final Logger log = LoggerFactory.getLogger(C42StatAggregator.class);

    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    private static class Group {
        final long intervalMillis;
        final Map<String, C42Stat> stats = new LinkedHashMap<>();
        long intervalStart = Time.getNowInMillis();

        Group(final long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }
    }

    public void addGroup(final String name, final long logIntervalMillis, final C42Stat... stats) {
        final Group group = new Group(logIntervalMillis);
        for (C42Stat s : stats) {
            group.stats.put(s.getName(), s);
        }
        groups.put(name, group);
    }

    public void update(final String groupName, final String statName, final double value) {
        final Group group = groups.get(groupName);
        if (group == null) {
            log.debug("Update of unknown stat group={}, stat={}", groupName, statName);
            return;
        }
        synchronized (group) {
            final C42Stat stat = group.stats.get(statName);
            if (stat == null) {
                log.debug("Update of unknown stat group={}, stat={}", groupName, statName);
                return;
            }
            stat.update(value);
            final long now = Time.getNowInMillis();
            final long elapsed = now - group.intervalStart;
            if (elapsed >= group.intervalMillis) {
                final StringBuilder sb = new StringBuilder();
                for (C42Stat s : group.stats.values()) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(s.getName()).append('=').append(s.takeValue(elapsed));
                }
                group.intervalStart = now;
                log.info("STATS:: {} {}", groupName, sb);
            }
        }
    }
}
