/*
 * Completion handler for a path-scan future: on success or failure it logs the outcome, removes
 * that future from the FileActivityMonitor, and posts a PathScanV3StoppedEvent whose completed
 * flag is true only on success.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.PathScanV3StoppedEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityMonitor;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.PlanUid;
import com.google.common.util.concurrent.ListenableFuture;

public class PathScanCallback extends ScanCallback {

    /**
     * The future whose outcome this callback reports; onFinish passes this same instance to the
     * monitor for removal.
     */
    protected final ListenableFuture<ScanResult> future;
    private final FileActivityMonitor fileActivityMonitor;

    public PathScanCallback(ListenableFuture<ScanResult> future,
            AgentEventBus<IV3EngineEvent> engineEventBus,
            FileActivityMonitor fileActivityMonitor) {
        super(engineEventBus);
        this.future = future;
        this.fileActivityMonitor = fileActivityMonitor;
    }

    @Override
    public void onSuccess(ScanResult result) {
        logSuccess(result);
        onFinish(true);
    }

    @Override
    public void onFailure(Throwable t) {
        logFailure(t);
        onFinish(false);
    }

    protected void onFinish(boolean success) {
        fileActivityMonitor.removePathScanFuture(future);
        // The plan passed is always null here, and the completed flag mirrors the success
        // argument.
        postScanStoppedEvent(null, success);
    }

    @Override
    void postScanStoppedEvent(PlanUid planUid, boolean completed) {
        this.engineEventBus.yoloPost(new PathScanV3StoppedEvent(planUid, completed));
    }
}
