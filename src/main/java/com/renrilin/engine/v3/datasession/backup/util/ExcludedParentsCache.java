package com.renrilin.engine.v3.datasession.backup.util;

import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Caches whether each directory is excluded, keyed by its compare path, so a shared ancestor is
 * evaluated once across many files. All entries are dropped whenever the plan's rules object
 * changes.
 */
public class ExcludedParentsCache {
    private static final Logger log = LoggerFactory.getLogger(ExcludedParentsCache.class, "V3E::");

    private final PlanUid planUid;
    private final com.google.common.cache.Cache<String, Boolean> directoryExclusionStatus;
    private final V3EngineSettingsService settingsService;

    /**
     * Guava evicts entries beyond 1024 directories; an evicted directory is simply re-evaluated.
     */
    protected static final long CACHE_SIZE = 1024;

    private Optional<PathSelectionRules> pathSelectionRules;

    public ExcludedParentsCache(final PlanUid planUid, final V3EngineSettingsService settingsService) {
        this(planUid, settingsService, CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build());
    }

    protected ExcludedParentsCache(final PlanUid planUid, final V3EngineSettingsService settingsService,
                                   Cache<String, Boolean> externalCache) {
        this.planUid = planUid;
        this.settingsService = settingsService;
        this.directoryExclusionStatus = externalCache;

        // Kept as the baseline that later lookups compare against by reference.
        this.pathSelectionRules = this.settingsService.getPathSelectionRulesForPlanUid(this.planUid);
    }

    /**
     * Check to see if any of the parent directories from the root of the tree to this path is
     * excluded.  Helps quickly exclude large directories and entire file trees from being processed
     * by the engine.
     * @param path to be evaluated
     * @return true if any parent is excluded, false otherwise
     */
    public boolean isAnyParentExcluded(final PathV3 path) {
        // Must run before any lookup, or results cached under old rules would be returned.
        invalidateCacheIfExclusionsChangeDetected();
        final List<PathV3> parents = getParentPaths(path);
        // Walks root to leaf and stops at the first excluded ancestor. The path itself is never
        // checked, only its parents.
        for(PathV3 parent : parents) {
            final Callable<Boolean> workCallable = () -> doIsExcluded(parent);
            boolean isExcluded;
            try {
                // On a miss the callable computes and stores the result.
                isExcluded = directoryExclusionStatus.get(parent.getComparePath(), workCallable);
            } catch (ExecutionException e) {
                log.info("Unable to read parent path={} from cache, checking exclusion", e, parent);
                // The result is used without being cached, so the next call tries the cache again.
                isExcluded = doIsExcluded(parent);
            }

            if (isExcluded) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Returns a list of each parent from the root of the tree to this path.  Returns entries
     * from smallest to largest (root to leaf).  If no parent paths exist, the list will be empty.
     * @param path that you want to get the full heirarchy paths for
     * @return a list of parent paths
     */
    protected static List<PathV3> getParentPaths(final PathV3 path) {
        LinkedList<PathV3> list = new LinkedList<>();
        // A null path yields an empty list, so isAnyParentExcluded returns false.
        if (path != null) {
            Path parent = path.getParent();
            while(parent != null) {
                // addFirst puts the farthest ancestor first and the immediate parent last.
                list.addFirst((PathV3)parent);
                parent = parent.getParent();
            }
        }
        return list;
    }

    /**
     * By passing the parent path(s) of the candidate file to be backed up to
     * Path Selection Rules, we can get the result if they are excluded or not.  This
     * method will ask Path Selection Rules for a result for a specific path.
     * @param path to resolve
     * @return true if path was excluded, false otherwise
     */
    protected boolean doIsExcluded(final PathV3 path) {
        // With no rules, every parent counts as not excluded.
        if (pathSelectionRules.isEmpty()) {
            log.info("Unable to get path selection rules for planUid={}," +
                            " treating path{} as not excluded",
                    planUid, path);
            return Boolean.FALSE;
        }

        final PathSelectionRules psr = pathSelectionRules.get();
        final boolean isHosted = Boolean.TRUE; // don't need to check for excluded volumes, so this should always be true
        boolean isExcluded = psr.isExcluded(path, isHosted);

        log.trace("Resolved parent directory exclusion status of path={} for plan={}, isExcluded={}",
                path, planUid, isExcluded);

        return isExcluded;
    }

    protected void invalidateCacheIfExclusionsChangeDetected() {
        Optional<PathSelectionRules> maybePsr =
                settingsService.getPathSelectionRulesForPlanUid(planUid);
        if (maybePsr.isPresent()) {
            PathSelectionRules currentPathSelectionRules = maybePsr.get();
            // compare object references, cheaper than serializing and comparing strings
            if (pathSelectionRules.isEmpty() || pathSelectionRules.get() != currentPathSelectionRules) {
                log.debug("PathSelectionRules have changed");
                directoryExclusionStatus.invalidateAll();
                pathSelectionRules = Optional.of(currentPathSelectionRules);
            }
        } else if (pathSelectionRules.isPresent()) {
            // rules were previously available but are no longer
            log.info("Unable to get path selection rules for planUid={}", planUid);
            // Cached results came from rules that are gone; later lookups fall back to not
            // excluded.
            directoryExclusionStatus.invalidateAll();
            pathSelectionRules = Optional.empty();
        }
    }
}
