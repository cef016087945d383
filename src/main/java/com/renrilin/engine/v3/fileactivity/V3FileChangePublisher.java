/*
 * Extends the generic file change publisher so that creations, modifications and deletions
 * reported by the watcher pass through a throttler before they are published, and adds a path for
 * scanner results. The throttle check reads a volatile flag, so a setShouldThrottle call from
 * another thread applies to the next event. fileScanned sends a FileScanEvent on the inherited
 * publisher without throttling, and setExclusions forwards exclusions to the driver.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.fileactivity.scan.FileScanEvent;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.keys.PlanUid;
import com.renrilin.throttle.IThrottlerInstance;

import java.util.Collection;
import java.util.Optional;

public class V3FileChangePublisher extends FileChangePublisher {

    private final IThrottlerInstance throttler;
    private volatile boolean shouldThrottle;

    public V3FileChangePublisher(IFileWatcherDriver driver, IThrottlerInstance throttler, boolean shouldThrottle) {
        super(driver);

        this.throttler = throttler;
        this.shouldThrottle = shouldThrottle;
    }

    public void fileScanned(String filename, Boolean isDirectory, Optional<PlanUid> planUid,
                            Optional<V3EngineSettingsService.PathInterestInfo> pathInterest) {
        pub.send(new FileScanEvent(filename, isDirectory, planUid, pathInterest));
    }

    @Override
    public void fileCreated(String filename, Boolean isDirectory) {
        // The throttler is called before the superclass publishes, so this event is published only
        // after throttle() returns.
        if (this.shouldThrottle) {
            this.throttler.throttle();
        }
        super.fileCreated(filename, isDirectory);
    }

    @Override
    public void fileModified(String filename, Boolean isDirectory) {
        if (this.shouldThrottle) {
            this.throttler.throttle();
        }
        super.fileModified(filename, isDirectory);
    }

    @Override
    public void fileDeleted(String filename, Boolean isDirectory) {
        if (this.shouldThrottle) {
            this.throttler.throttle();
        }
        super.fileDeleted(filename, isDirectory);
    }

    public void setShouldThrottle(boolean shouldThrottle) {
        this.shouldThrottle = shouldThrottle;
    }

    public void setExclusions(Collection<String> exclusions) {
        this.getDriver().setExclusions(exclusions);
    }

}
