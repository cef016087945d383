/*
 * Reports OS facts: name, version, arch, hostname and time zone come straight from the
 * OsInformation properties. The distribution name and version come from those properties on Mac
 * and Windows and from /etc/os-release on Linux. The distribution fields act as a cache that the
 * Linux path fills once both values are found, and anything missing or unreadable is reported as
 * unknown. isUbuntu and isRhel build on the distribution name.
 */
package com.renrilin.os;

import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.util.Scanner;

import javax.inject.Inject;

public class OsInfoUtil {
    static final Logger log = LoggerFactory.getLogger(OsInfoUtil.class);

    private final FileUtilityService fileUtilityService;
    private final OsInformation osInformation;

    private final String UNKNOWN = "unknown";

    /**
     * Set by getOsDistribution and getOsDistributionVersion; on Mac and Windows they are
     * overwritten on every call, and on Linux they are filled by readLinuxOsRelease.
     */
    private String distribution;
    private String version;

    @Inject
    public OsInfoUtil(FileUtilityService fileUtilityService, OsInformation osInformation) {
        this.fileUtilityService = fileUtilityService;
        this.osInformation = osInformation;
    }

    public String getOsName() {
        return osInformation.getProperties().getProperty("os.name");
    }

    public String getOsVersion() {
        return osInformation.getProperties().getProperty("os.version");
    }

    public String getOsArch() {
        return osInformation.getProperties().getProperty("os.arch");
    }

    public String getOsHostname() { return osInformation.getProperties().getProperty("os.hostname"); }

    public String getTimeZone() {
        return osInformation.getProperties().getProperty("timezone");
    }

    /**
     * Return the OS distribution version
     */
    public String getOsDistributionVersion() {
        Os os = SystemProperties.getOs();
        if (os == Os.Macintosh || os == Os.Windows) {
            version = osInformation.getProperties().getProperty("os.version");
        } else if (os == Os.Linux) {
            readLinuxOsRelease();
        }

        // On an OS other than Mac, Windows or Linux, or with no os.version property, the result is
        // unknown.
        return version != null ? version : UNKNOWN;
    }

    /**
     * Return the OS distribution name
     */
    public String getOsDistribution() {
        Os os = SystemProperties.getOs();
        if (os == Os.Macintosh || os == Os.Windows) {
            distribution = osInformation.getProperties().getProperty("os.name");
        } else if (os == Os.Linux) {
            readLinuxOsRelease();
        }

        return distribution != null ? distribution : UNKNOWN;
    }

    public boolean isUbuntu() {
        // On Linux this compares the os-release ID, so ID=ubuntu matches; on Mac and Windows it
        // compares os.name.
        return getOsDistribution().equalsIgnoreCase("ubuntu");
    }

    public boolean isRhel() {
        return getOsDistribution().equalsIgnoreCase("rhel");
    }

    private void readLinuxOsRelease() {
        // If the file lacked one of the two keys, every call reads the file again.
        if (distribution != null && version != null) {
            // already populated
            return;
        }
        try {
            String osReleaseContents = fileUtilityService.readTextFile("/etc/os-release");
            String versionId = "VERSION_ID=";
            String distributionId = "ID=";
            Scanner scanner = new Scanner(osReleaseContents);
            while (scanner.hasNextLine()) {
                // Quotes are removed first, so VERSION_ID="22.04" yields 22.04 and ID="rhel"
                // yields rhel. ID_LIKE lines never match ID= because the equals sign must follow
                // ID directly.
                String line = scanner.nextLine().replaceAll("\"", "");
                if (line.startsWith(versionId)) {
                    version = line.substring(versionId.length());
                } else if (line.startsWith(distributionId)) {
                    distribution = line.substring(distributionId.length());
                }
            }
        } catch (IOException e) {
            log.error("Cannot read /etc/os-release");
            // Setting both fields to unknown marks them as populated, so later calls do not retry
            // the read.
            version = UNKNOWN;
            distribution = UNKNOWN;
        }
    }

}
