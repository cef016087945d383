package com.renrilin.service.useractivity;

import com.renrilin.os.ICPNative;
import com.sun.jna.Callback;

/**
 * UAW is our 'User Activity Watcher' native library. It tells the caller if the user is 'present'. Present means the
 * user isn't away from their keyboard.
 */
public interface LibUaw {

    void initialize(boolean rootInstall);

    void start();

    void stop();

    void setActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler activityStateChangedHandler);

    void setUserIdleDelay(int seconds);

    /**
     * Overrides the detected presence for durationSeconds. forceClear removes the override.
     */
    void forceStatus(boolean isPresent, int durationSeconds);

    void forceClear();

    /**
     * JNA calls handleLog with the native library's integer log level and its message text.
     */
    interface LogCallbackHandler extends Callback {
        void handleLog(int log_level, String log_message);
    }
}
