package com.ixlatra.common;

/**
 * The application a command runs in: its own identity and the computers it knows.
 */
public interface IBackupApp {

    long getMyGuid();

    Computer getMyComputer();

    User getMyUser();

    Computer getComputer(long id);

    String getAppCode();
}
