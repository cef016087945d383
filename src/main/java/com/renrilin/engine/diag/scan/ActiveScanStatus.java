/*
 * Holds the current scan state and the latest scan progress for diagnostics, and renders them as a
 * JSON object. Changing state through toState or toIdle clears the progress fields.
 * updateScanProgress replaces only the progress fields and leaves the state as it is, so progress
 * must be reported after the state it belongs to has been set. Empty values are left out of the
 * JSON.
 */
package com.renrilin.engine.diag.scan;

import com.renrilin.engine.v3.fileactivity.scan.ActiveScanState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

public class ActiveScanStatus {

    private volatile ActiveScanState activeScanState;
    private volatile Optional<String> currentPath;
    private volatile Optional<Long> processedPathsCount;
    private Optional<Integer> estimatedNumFilesToScan;

    public ActiveScanStatus() {
        // Starting idle means activeScanState is non-null before toJson dereferences it.
        toIdle();
    }

    public void toIdle() {
        this.activeScanState = ActiveScanState.idle();
        this.currentPath = Optional.empty();
        this.processedPathsCount = Optional.empty();
        this.estimatedNumFilesToScan = Optional.empty();
    }

    /**
     * Moves to the given state and resets the scan progress fields to empty.
     */
    public void toState(ActiveScanState activeScanState) {
        this.activeScanState = activeScanState;
        this.currentPath = Optional.empty();
        this.processedPathsCount = Optional.empty();
        this.estimatedNumFilesToScan = Optional.empty();
    }

    /**
     * Updates the scan progress fields.
     */
    public void updateScanProgress(String currentPath,
                            Long processedPathsCount,
                            Optional<Integer> estimatedNumFilesToScan) {
        // A null path or count becomes an empty Optional, so toJson simply omits that key.
        this.currentPath = Optional.ofNullable(currentPath);
        this.processedPathsCount = Optional.ofNullable(processedPathsCount);
        this.estimatedNumFilesToScan = estimatedNumFilesToScan;
    }

    public JsonElement toJson() {
        // Each field is read once into a local, so the value tested by ifPresent is the same one
        // that gets written. For example, with all progress fields empty, the output holds only
        // ScanPhase plus whichever of PlanUid and PathSelectionMetaHash the state carries.
        ActiveScanState activeScanStateSnap = activeScanState;
        Optional<String> currentPathSnap = currentPath;
        Optional<Long> processedPathsCountSnap = processedPathsCount;
        Optional<Integer> estimatedNumFilesToScanSnap = estimatedNumFilesToScan;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ScanPhase", activeScanStateSnap.getScanPhase().name());
        activeScanStateSnap.getPlanUid().ifPresent(s -> jsonObject.addProperty("PlanUid", s.toString()));
        activeScanStateSnap.getPathSelectionHash().ifPresent(s -> jsonObject.addProperty("PathSelectionMetaHash", s.toString()));
        currentPathSnap.ifPresent(s -> jsonObject.addProperty("CurrentPath", s));
        processedPathsCountSnap.ifPresent(aLong -> jsonObject.addProperty("ProcessedPathsCount", aLong));
        estimatedNumFilesToScanSnap.ifPresent(anInteger -> jsonObject.addProperty("EstimatedNumFilesToScan", anInteger));
        return jsonObject;
    }
}
