package com.renrilin.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;

import com.renrilin.crypto.SHA256Value;

/**
 * Patterns for every OS plus patterns for one OS each; only those of the running OS take part in
 * matching.
 */
public class OsPatternList extends PatternList {
    private static final long serialVersionUID = 1L;

    private EnumMap<Os, PatternList> osPatternLists = new EnumMap<>(Os.class);

    public synchronized Map<Os, PatternList> getOsPatternLists() {
        return osPatternLists;
    }

    @Override
    public void addPatterns(final IPatternList other) {
        super.addPatterns(other);
        if (other instanceof OsPatternList) {
            ((OsPatternList) other).getOsPatternLists().forEach((os, list) -> {
                synchronized (this) {
                    osPatternLists.computeIfAbsent(os, o -> new PatternList()).addPatterns(list);
                }
            });
        }
    }

    @Override
    public boolean match(final String text) {
        if (super.match(text)) {
            return true;
        }
        final PatternList current;
        synchronized (this) {
            current = osPatternLists.get(SystemProperties.getOs());
        }
        return current != null && current.match(text);
    }

    /** A checksum of the patterns for every OS, then of each OS with its patterns. */
    @Override
    public SHA256Value getSHA256Checksum() {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, getPatternStrings());
            synchronized (this) {
                for (Map.Entry<Os, PatternList> e : osPatternLists.entrySet()) {
                    digest.update((e.getKey().name() + ":\n").getBytes(StandardCharsets.UTF_8));
                    update(digest, e.getValue().getPatternStrings());
                }
            }
            return new SHA256Value(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Object clone() {
        final OsPatternList copy = (OsPatternList) super.clone();
        copy.osPatternLists = new EnumMap<>(Os.class);
        osPatternLists.forEach((os, list) -> copy.osPatternLists.put(os, (PatternList) list.clone()));
        return copy;
    }

    @Override
    public synchronized boolean equals(final Object o) {
        return super.equals(o) && osPatternLists.equals(((OsPatternList) o).osPatternLists);
    }

    @Override
    public synchronized int hashCode() {
        return 31 * super.hashCode() + osPatternLists.hashCode();
    }

    @Override
    public synchronized String toString() {
        return super.toString() + (osPatternLists.isEmpty() ? "" : " " + osPatternLists);
    }
}
