package com.renrilin.engine.v3.exclusions;

import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Represents the definition of FileActivity exclusions tagging work to be done by the ExcludedFileTagger.
 * When constructed this class calculates and stores the relevant information for this work request, including the LFV
 * scoped paths for the requested plans and the applied exclusion checksums, so that later changes to the plans will
 * not affect a scheduled task.  Additionally, a request with work equal to the running task will not trigger a re-run.
 */
public class ExcludedFileTaggerWork {
    private static final Logger log = LoggerFactory.getLogger(ExcludedFileTagger.class, "V3E::");

    public enum RequestType {
        GLOBAL_EXCLUDES,
        USER_EXCLUDES
    }

    /**
     * Sorted sets make equality of plans and paths independent of the order in which they were
     * supplied.
     */
    private final SortedSet<PlanUid> planUids;
    private final RequestType requestType;
    private final SortedSet<String> scopedPaths;
    private final ExclusionsChecksumAggregate checksumAggregate;

    public ExcludedFileTaggerWork(Set<PlanUid> planUids,
                                  RequestType requestType,
                                  V3EngineSettingsService settingsService,
                                  AgentFileUtilityService fileUtilityService) {
        // The plans are copied into a TreeSet, so later changes to the caller's set do not affect
        // this work. PlanUid must be comparable.
        this.planUids = new TreeSet<>(Objects.requireNonNull(planUids));
        this.requestType = Objects.requireNonNull(requestType);
        // Scoped paths and the checksums are captured when the work is built, so later plan
        // changes do not alter a scheduled task.
        this.scopedPaths = getScopedPaths(planUids, Objects.requireNonNull(settingsService), Objects.requireNonNull(fileUtilityService));
        this.checksumAggregate = settingsService.getChecksumAggregate(planUids);
    }

    /**
     * Merges the watched paths of all given plans. For example, /a and /a/b reduce to just /a. An
     * empty plan set gives no paths, so nothing is iterated.
     */
    static SortedSet<String> getScopedPaths(Collection<PlanUid> planUids,
                                            V3EngineSettingsService settingsService,
                                            AgentFileUtilityService fileUtilityService) {
        // use a path set to resolve any parent-child relationships
        PathSet scopedPathSet = new PathSet();
        for (PlanUid planUid : planUids) {
            Set<PathV3> planWatchedPaths = settingsService.getWatchedPaths(planUid);
            for (PathV3 p : planWatchedPaths) {
                scopedPathSet.addPath(p);
            }
        }

        // Paths are normalized before sorting, so two spellings of the same location compare
        // equal.
        Set<String> scopedPaths = scopedPathSet.getTopLevelSelectedPaths().stream()
                .map(fileUtilityService::getNormalizedPathString).collect(Collectors.toSet());
        log.debug("Scoping work for planUids={} over paths={}", planUids, scopedPaths);
        return new TreeSet<>(scopedPaths);
    }

    /** Compares work parameters for equality */
    public boolean hasEqualWork(ExcludedFileTaggerWork otherWork) {
        // This is stricter than equals(). It also compares the scoped paths and the checksums, and
        // decides whether a request duplicates the running work.
        return this.requestType == otherWork.requestType &&
               this.planUids.equals(otherWork.planUids) &&
               this.scopedPaths.equals(otherWork.scopedPaths) &&
               this.checksumAggregate.equals(otherWork.checksumAggregate);
    }

    public Set<PlanUid> getPlanUids() {
        return Collections.unmodifiableSet(planUids);
    }

    public Set<String> getScopedPaths() {
        return Collections.unmodifiableSet(scopedPaths);
    }

    public RequestType getRequestType() {
        return requestType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExcludedFileTaggerWork that = (ExcludedFileTaggerWork) o;
        // equals() and hashCode() use only plans and request type, so the pendingWork map keeps at
        // most one task per plan set and type.
        return planUids.equals(that.planUids) &&
               requestType == that.requestType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(planUids, requestType);
    }

    @Override
    public String toString() {
        return "ExcludedFileTaggerWork{" +
               "planUids=" + planUids +
               ", requestType=" + requestType +
               ", scopedPaths=" + scopedPaths +
               ", checksumAggregate=" + checksumAggregate +
               '}';
    }
}
