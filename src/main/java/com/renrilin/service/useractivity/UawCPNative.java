/*
 * Declares native entry points for the user activity watcher: installing log and state-change
 * callbacks, starting and stopping it, setting its idle delay in seconds, and forcing or clearing
 * a status.
 */
package com.renrilin.service.useractivity;

import com.renrilin.os.ICPNative;

public interface UawCPNative {
    void SetUawLogCallbackHandler(ICPNative.LogCallbackHandler logCallbackHandler);

    void SetUserActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler activityStateChangedHandler);

    void StartUserActivityWatcher(boolean resetState);

    void StopUserActivityWatcher();

    void SetUserActivityWatcherIdleDelay(int inactiveDurationInSec);

    void ForceUserActivityWatcherStatus(boolean is_present, int second);

    void ForceUserActivityWatcherClear();
}
