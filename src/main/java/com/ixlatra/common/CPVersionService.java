/*
 * Instance wrapper over CPVersion's static values that parses the build number as an int, so
 * non-numeric or out-of-int-range values yield 0.
 */
package com.ixlatra.common;

public class CPVersionService {

    public long getVersionNumber() {
        return CPVersion.getVersion();
    }

    public long getBuildNumber() {
        int buildNumber;
        try {
            buildNumber = Integer.parseInt(CPVersion.getBuildNumber());
        } catch (NumberFormatException ignore) {
            buildNumber = 0;
        }
        return buildNumber;
    }

    public String getProductVersion() {
        return CPVersion.getProductVersion();
    }
}
