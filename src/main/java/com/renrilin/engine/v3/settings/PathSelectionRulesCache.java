package com.renrilin.engine.v3.settings;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;

/**
 * Thread-safe cache for PathSelectionRules for each configured PlanUid. Cache entries are keyed by PlanUid and
 * thread-Id, so each thread gets its own cloned copy of the rules. Updates to this cache are heavy-handed (invalidate
 * all, instead of updating the specific entries) so that a Thread never pulls a stale entry out of the cache.
 *
 * When called from the same thread instance, {@link #get} returns:
 *   - a clone of the {@link PathSelectionRules} value read in from the {@link #pathRulesByPlanUid} map, cached until
 *     the next {@link #put} or {@link #clear} or until the cache-entry expires
 *   - `null`, if nothing has yet been added to the map for that plan
 */
public class PathSelectionRulesCache {
    private static final Logger log = LoggerFactory.getLogger(PathSelectionRulesCache.class, "V3E::");

    @GuardedBy("this")
    private final Map<PlanUid, PathSelectionRules> pathRulesByPlanUid;
    @GuardedBy("this")
    private final MD5Digest digest;
    @GuardedBy("this")
    private final Cache<PlanUidThreadPair, Optional<PathSelectionRules>> pathSelectionRulesCache;

    @PropertyContainer
    public static class Config {
        /**
         * Counts plan+thread pairs, not plans. An evicted entry is cloned again on the next get.
         */
        @Property(name = "engine.v3.psr.cache.size", defaultValue = "32", requiresRestart = true)
        @PropertyDescription("V3 PathSelectionRules cache: max number of plan+thread pairs to cache")
        public static LongProperty CACHE_SIZE = LongProperty.create();

        /**
         * 14400 seconds is four hours. Each entry is re-cloned at most that long after it was
         * cached.
         */
        @Property(name = "engine.v3.psr.cache.expireAfterWriteSeconds", defaultValue = "14400", requiresRestart = true)
        @PropertyDescription("Windows ACL cache: always evict sids after <?> seconds")
        public static TimeProperty CACHE_EXPIRE_AFTER_WRITE = TimeProperty.create(TimeUnit.SECONDS);
    }

    public PathSelectionRulesCache() {
        this(
            new HashMap<>(),
            CacheBuilder.newBuilder()
                .maximumSize(Config.CACHE_SIZE.getValueAsPrimitive())
                .expireAfterWrite(Config.CACHE_EXPIRE_AFTER_WRITE.getMillis(), TimeUnit.MILLISECONDS)
                .build(),
            new MD5Digest()
        );
    }

    /**
     * Lets the map, cache and digest be supplied directly; the public constructor builds them from
     * Config.
     */
    PathSelectionRulesCache(
        Map<PlanUid, PathSelectionRules> pathRulesByPlanUid,
        Cache<PlanUidThreadPair, Optional<PathSelectionRules>> pathSelectionRulesCache,
        MD5Digest digest
    ) {
        this.pathRulesByPlanUid = pathRulesByPlanUid;
        this.pathSelectionRulesCache = pathSelectionRulesCache;
        this.digest = digest;
    }

    public synchronized Set<PlanUid> getKnownPlanUids() {
        return ImmutableSet.copyOf(pathRulesByPlanUid.keySet());
    }

    public synchronized PathSelectionRules put(PlanUid planUid, PathSelectionRules pathSelectionRules) {
        // Drops every plan's clones, not just this plan's. Both steps happen under the lock, so no
        // get after put returns can see an older clone.
        pathSelectionRulesCache.invalidateAll();
        // Returns the rules previously stored for the plan, or null.
        return pathRulesByPlanUid.put(planUid, pathSelectionRules);
    }

    /**
     * Retrieve PathSelectionRules given a planUid & the calling thread's id. The rules are cloned and cached per
     * thread, so a thread keeps working with its own copy until the cache is invalidated.
     *
     * @param planUid Plan Uid for backup source
     * @return cloned copy of {@link PathSelectionRules} associated with this plan and thread.
     */
    @Nullable
    public synchronized PathSelectionRules get(PlanUid planUid) {
        // Entries are keyed by the calling thread, so each thread gets its own clone.
        long callersThreadId = Thread.currentThread().getId();
        PlanUidThreadPair cacheKey = new PlanUidThreadPair(planUid, callersThreadId);
        // Runs under the instance lock, because get is synchronized. A Guava cache cannot hold
        // null, so a plan with no rules is cached as an empty Optional.
        Callable<Optional<PathSelectionRules>> workCallable = () -> {
            PathSelectionRules rules = pathRulesByPlanUid.get(planUid);
            if (rules != null) {
                // Each plan+thread pair gets its own clone; threads never share the stored
                // instance through the cache.
                return Optional.of((PathSelectionRules) rules.clone());
            } else {
                return Optional.empty();
            }
        };
        PathSelectionRules result;
        try {
            // The cached empty Optional is turned back into null for callers.
            result = pathSelectionRulesCache.get(cacheKey, workCallable).orElse(null);
        } catch (ExecutionException e) {
            log.warn("Unable to get PathSelectionRules using a Callable", e);
            // In this path the caller gets the stored instance itself, not a clone.
            result = pathRulesByPlanUid.get(planUid);
        }
        return result;
    }

    /**
     * Clears all cached entries, at the cost of performance for any subsequent gets from the same registered threads.
     */
    public synchronized void clear() {
        pathRulesByPlanUid.clear();
        pathSelectionRulesCache.invalidateAll();
    }

    /**
     * @return an MD5 hash over each known PlanUid and the checksum of its PathSelectionRules.
     */
    public synchronized MD5Value getPathSelectionMetaHash() {
        // The digest is a reused field; the lock keeps reset, update and digest from interleaving
        // across callers.
        digest.reset();

        // Must add all entries in a deterministic order.
        TreeSet<PlanUid> sortedPlanUids = new TreeSet<>(pathRulesByPlanUid.keySet());
        for (PlanUid planUid : sortedPlanUids) {
            PathSelectionRules psr = pathRulesByPlanUid.get(planUid);
            // A plan stored with null rules is left out of the hash, though getKnownPlanUids still
            // lists it.
            if (psr != null) {
                log.debug("Found pathSelectionRules={} for planUid={}", psr, planUid);
                // Each plan adds its 8-byte big-endian id, then its rules checksum.
                digest.update(Longs.toByteArray(planUid.asPrimitive()));
                digest.update(psr.getChecksum());
            } else {
                log.warn("Unable to find pathSelectionRules for planUid={}", planUid);
            }
        }
        return digest.digest();
    }

    /**
     * Returns a new list of the non-null PathSelectionRules for all knownPlanUids
     */
    synchronized List<PathSelectionRules> getPathSelectionRules() {
        return pathRulesByPlanUid.values().stream()
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Utility class for composing pairs of PlanUid and Thread IDs into a single key, for use in cache maps
     */
    static class PlanUidThreadPair extends Pair<PlanUid, Long> {
        public PlanUidThreadPair(PlanUid planUid, Long threadId) {
            super(planUid, threadId);
        }
    }
}
