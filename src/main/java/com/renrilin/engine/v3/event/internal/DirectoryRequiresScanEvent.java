package com.renrilin.engine.v3.event.internal;

import com.renrilin.event.Event;

/**
 * Event that indicates a directory path requires a rescan.
 */
public class DirectoryRequiresScanEvent extends Event implements IV3EngineEvent {

    private static final long serialVersionUID = 6095582685689337544L;
    private final String path;
    /**
     * Set only in the constructor.
     */
    private boolean wasDeleted;

    /**
     * @param path path that requires a rescan
     * @param wasDeleted if the path refers to a deleted directory
     */
    public DirectoryRequiresScanEvent(String path, boolean wasDeleted) {
        // The path is also passed to the Event superclass constructor.
        super(path);
        this.path = path;
        this.wasDeleted = wasDeleted;
    }

    public String getPath() {
        return this.path;
    }

    public boolean wasDeleted() {
        return this.wasDeleted;
    }

    /**
     * Prints only the path, so the wasDeleted flag does not appear in logs.
     */
    @Override
    public String toString() {
        return "DirectoryRequiresScanEvent [path=" + this.path + "]";
    }
}
