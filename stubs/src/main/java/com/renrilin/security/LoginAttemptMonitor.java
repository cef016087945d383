// Stand-in for the vendor's security library, written from its callers: counts failed logins per action and user, and refuses more for a while after too many.
package com.renrilin.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginAttemptMonitor implements ILoginMonitor {

    public enum LoginAttemptResult {
        LOGIN_SUCCEEDED,
        LOGIN_FAILED,
        /**
         * Too many recent failures; the attempt was not tried.
         */
        LOGIN_DISABLED
    }

    public interface ILoginAttempt {
        boolean login();
    }

    private final int maxFailures;
    private final long windowMillis;
    private final Map<String, Deque<Long>> failures = new HashMap<>();

    LoginAttemptMonitor(int maxFailures, long windowMillis) {
        this.maxFailures = maxFailures;
        this.windowMillis = windowMillis;
    }

    /**
     * loginAttemptMonitor.maxFailures (default 5) failures within loginAttemptMonitor.windowMinutes
     * (default 5) disable further attempts until the oldest of them is that old.
     */
    public static LoginAttemptMonitor newUsingSystemProperties() {
        return new LoginAttemptMonitor(Integer.getInteger("loginAttemptMonitor.maxFailures", 5),
                TimeUnit.MINUTES.toMillis(Long.getLong("loginAttemptMonitor.windowMinutes", 5)));
    }

    @Override
    public LoginAttemptResult attemptLogin(String action, ILoginAttempt attempt) {
        return attempt(action, attempt);
    }

    @Override
    public LoginAttemptResult attemptLogin(String action, long userId, ILoginAttempt attempt) {
        return attempt(action + ":" + userId, attempt);
    }

    private LoginAttemptResult attempt(String key, ILoginAttempt attempt) {
        long now = System.currentTimeMillis();
        synchronized (failures) {
            Deque<Long> recent = failures.computeIfAbsent(key, k -> new ArrayDeque<>());
            while (!recent.isEmpty() && now - recent.peekFirst() >= windowMillis) {
                recent.removeFirst();
            }
            if (recent.size() >= maxFailures) {
                return LoginAttemptResult.LOGIN_DISABLED;
            }
        }
        boolean succeeded = attempt.login();
        synchronized (failures) {
            if (succeeded) {
                failures.remove(key);
                return LoginAttemptResult.LOGIN_SUCCEEDED;
            }
            failures.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(now);
            return LoginAttemptResult.LOGIN_FAILED;
        }
    }
}
