// Stand-in for the vendor's security library, written from its callers: limits repeated failed logins.
package com.renrilin.security;

public interface ILoginMonitor {

    LoginAttemptMonitor.LoginAttemptResult attemptLogin(String action, LoginAttemptMonitor.ILoginAttempt attempt);

    LoginAttemptMonitor.LoginAttemptResult attemptLogin(String action, long userId, LoginAttemptMonitor.ILoginAttempt attempt);
}
