// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Logs the config once in full, then only the lines that changed since the last report.
 */
public class ServiceConfigChangeLogger {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfigChangeLogger.class);

    private final String name;
    private List<String> lines;

    public ServiceConfigChangeLogger(ServiceConfig config, String name) {
        this.name = name;
        this.lines = lines(config);
    }

    public void reportCurrent(String event) {
        log.info("CONFIG {} ({}):\n{}", name, event, String.join("\n", lines));
    }

    public void reportDeltaAndUpdate(ServiceConfig config, String event) {
        final List<String> now = lines(config);
        final Set<String> removed = new LinkedHashSet<>(lines);
        removed.removeAll(now);
        final Set<String> added = new LinkedHashSet<>(now);
        added.removeAll(lines);
        if (added.isEmpty() && removed.isEmpty()) {
            log.info("CONFIG {} ({}): no changes", name, event);
        } else {
            final List<String> delta = new ArrayList<>();
            removed.forEach(l -> delta.add("- " + l));
            added.forEach(l -> delta.add("+ " + l));
            log.info("CONFIG {} ({}) changed:\n{}", name, event, String.join("\n", delta));
        }
        lines = now;
    }

    private static List<String> lines(ServiceConfig config) {
        final List<String> out = new ArrayList<>();
        for (String l : Arrays.asList(ConfigXml.masked(config.toXmlString()).split("\\R"))) {
            if (!l.isBlank()) {
                out.add(l.trim());
            }
        }
        return out;
    }
}
