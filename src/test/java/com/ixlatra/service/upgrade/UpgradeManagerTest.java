package com.ixlatra.service.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.ServiceHarness;
import com.lorbetec.service.tamperdetection.UpgradeToResetTamperDetectionState;
import com.renrilin.service.dscp.UpgradeRetainPreferIP4;
import com.renrilin.service.maxheapmemory.UpgradeRetainMemoryMaxHeap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrades through the service's own start: on a data folder whose saved config names an older last known version, the
 * start runs the upgrade pass over every registered upgrade and stamps the version, so the next start runs none.
 */
@Timeout(120)
class UpgradeManagerTest {

    @TempDir
    Path tmp;

    @Test
    void aStartAfterAnOlderVersionRunsEachUpgradeOnce() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp)) {
            Files.writeString(service.data.resolve("conf/my.service.xml"), "<config><servicePeer><lastKnownVersion class=\"java.lang.Long\">"
                    + (CPVersion.getVersion() - 1) + "</lastKnownVersion></servicePeer></config>");
            service.startService();
            final String log = service.log();
            for (Class<?> upgrade : List.of(UpgradeRetainPreferIP4.class, UpgradeRetainMemoryMaxHeap.class, UpgradeToResetTamperDetectionState.class,
                    UpgradeRemoveForensicsMetadata.class, UpgradeMacOsCacheDirectory.class)) {
                assertTrue(log.contains(" upgrade " + upgrade), upgrade + " not run:\n" + log);
            }
            assertFalse(log.contains("Problem checking for upgrades"), log);
            final String upgrade = CPVersion.getProductVersion() + "(" + CPVersion.getVersion() + ")";
            assertTrue(history(service).contains("Applying upgrade " + upgrade + "\n") && history(service).contains("Upgrade " + upgrade + " complete\n"),
                    history(service));

            service.stopService();
            service.startService();
            final String next = service.log().substring(log.length());
            assertTrue(next.contains("STARTED") && !next.contains(" upgrade class "), next);
            assertEquals(1, history(service).split("Applying upgrade").length - 1, history(service));
        }
    }

    private static String history(ServiceHarness service) throws Exception {
        return Files.readString(service.data.resolve("log/history.log.0"));
    }
}
