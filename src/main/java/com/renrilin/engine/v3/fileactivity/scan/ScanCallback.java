/*
 * Base class for Guava FutureCallback handlers of a ScanResult future. It holds the engine event
 * bus and shared logging helpers; subclasses decide what success and failure mean and how the
 * stopped event is posted.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

public abstract class ScanCallback implements FutureCallback<ScanResult> {
	static final Logger log = LoggerFactory.getLogger(ScanCallback.class, "V3E::");

	protected final AgentEventBus<IV3EngineEvent> engineEventBus;

	ScanCallback(AgentEventBus<IV3EngineEvent> engineEventBus) {
		this.engineEventBus = engineEventBus;
	}

	@Override
	public abstract void onSuccess(ScanResult result);

	@Override
	public abstract void onFailure(Throwable t);

	/* package */ void logSuccess(ScanResult result, PlanUid... planUidList) {
		log.debug("Scan Successful. result={}", result);
		Arrays.stream(planUidList).forEach(planUid -> log.debug("PlanUid {}", planUid));
	}

	/* package */ void logFailure(Throwable t, PlanUid... planUidList) {
		// Cancellation is logged at debug level only, while any other failure is logged as a
		// warning with its stack trace. In both cases each plan uid gets its own debug line.
		if (t instanceof CancellationException) {
			log.debug("Scan Canceled");
			Arrays.stream(planUidList).forEach(planUid -> log.debug("Canceled PlanUid {}", planUid));
		} else {
			log.warn("Scan Failed", t);
			Arrays.stream(planUidList).forEach(planUid -> log.debug("Failed PlanUid {}", planUid));
		}
	}

	abstract void postScanStoppedEvent(PlanUid planUid, boolean completed);
}
