/*
 * A file event for a path found by a scan, optionally carrying the plan the scan ran for and the
 * interest info looked up for that path. The two-argument constructor leaves both of them empty.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.keys.PlanUid;

import java.util.Optional;

public class FileScanEvent
		extends FileEvent {


    public FileScanEvent(String filepath, Boolean directory) {
        this(filepath, directory, Optional.empty(), Optional.empty());
    }

	public FileScanEvent(final String filepath,
	    final Boolean directory,
	    final Optional<PlanUid> planUid,
	    final Optional<V3EngineSettingsService.PathInterestInfo> pathInterestInfo) {
		super(filepath, directory);
		this.planUid = planUid;
		this.pathInterestInfo = pathInterestInfo;
	}

	public Optional<PlanUid> getPlanUid() {
		return planUid;
	}

	public Optional<V3EngineSettingsService.PathInterestInfo> getPathInterestInfo() {
		return pathInterestInfo;
	}

	private static final long serialVersionUID = -5450301695609647466L;

	private final Optional<PlanUid> planUid;
	private final Optional<V3EngineSettingsService.PathInterestInfo> pathInterestInfo;
}
