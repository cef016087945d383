/*
 * Detects changes in the system's root paths and keeps one RootPaths instance current. Each run
 * computes the present paths and compares them with those the instance holds. On a difference it
 * rebuilds the instance's volumes in place and posts a RootPathsUpdateEvent carrying the new
 * volumes and the added paths. Because the same instance is updated rather than replaced, callers
 * holding the result of getCurrentValue see later changes.
 */
package com.renrilin.engine.v3.systemcheck;

import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.RootPathsUpdateEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Checks the root paths for changes.
 * 
 */
public class RootPathsCheck implements ICheckable<RootPaths> {
    private static final Logger log = LoggerFactory.getLogger(RootPathsCheck.class, "V3E::");
    /**
     * Milliseconds between scheduled runs, which is ten seconds.
     */
    private static final long DELAY = 10000;

    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final RootPaths rootPaths;

    @VisibleForTesting
    protected RootPathsCheck(AgentEventBus<IV3EngineEvent> engineEventBus, Optional<RootPaths> rootPaths) {
        this.engineEventBus = engineEventBus;
        // An empty Optional, as passed by of, takes a fresh snapshot of the system root paths;
        // tests can pass their own instance instead.
        this.rootPaths = rootPaths.orElseGet(RootPaths::getRootPaths);
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public RootPaths getCurrentValue() {
        return rootPaths;
    }

    @Override
    public void run() {
        try {
            Collection<PathV3> newPaths = calculateRootPaths();
            Collection<PathV3> oldPaths = rootPaths.getPaths();
            log.trace("Checking for change in RootPaths. currentPaths={} newPaths={}", oldPaths, newPaths);
            // The comparison ignores order but counts duplicates, so a merely reordered list is
            // not treated as a change.
            if (!CollectionUtils.isEqualCollection(newPaths, oldPaths)) {
                // subtract keeps only paths that were absent before. For old [/a, /b] and new [/b,
                // /c], addedPaths is [/c] and newVolumes holds volumes for /b and /c. A removed
                // path such as /a shows up only by its absence from newVolumes.
                List<PathV3> addedPaths = new ArrayList<>(CollectionUtils.subtract(newPaths, oldPaths));

                List<Volume> newVolumes = newPaths.stream().map(RootPaths::newVolume).collect(Collectors.toList());
                rootPaths.initialVolumes(newVolumes);

                log.debug("Root paths have changed. rootPaths={}", rootPaths);
                engineEventBus.yoloPost(new RootPathsUpdateEvent(newVolumes, addedPaths));
            }
        } catch (Throwable t) {
            log.info("Unable to check rootPaths={}", t, rootPaths);
        }
    }

    /**
     * Helper function to calculate {@link RootPaths} to be used within the {@link #run()} method.
     * 
     * @return The current {@link RootPaths} on the system.
     */
    @VisibleForTesting
    protected Collection<PathV3> calculateRootPaths() {
        // Overridable in tests to feed chosen paths into run without touching the real system.
        return RootPaths.getRootPaths().getPaths();
    }

    public static RootPathsCheck of(AgentEventBus<IV3EngineEvent> engineEventBus) {
        return new RootPathsCheck(engineEventBus, Optional.empty());
    }
}
