/*
 * Reports changed root paths as a list of volumes plus a list of added paths; both lists are
 * stored and returned by reference, so receivers share the caller's instances.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.io.path.PathV3;
import com.renrilin.os.Volume;

import java.util.List;

/**
 * Signals that root paths have changed.
 */
public class RootPathsUpdateEvent implements IV3EngineEvent {

    private final List<Volume> rootPaths;
    private final List<PathV3> addedPaths;

    public RootPathsUpdateEvent(List<Volume> rootPaths, List<PathV3> addedPaths) {
        this.rootPaths = rootPaths;
        this.addedPaths = addedPaths;
    }

    public List<Volume> getRootPaths() {
        return this.rootPaths;
    }

    public List<PathV3> getAddedPaths() {
        return this.addedPaths;
    }
}
