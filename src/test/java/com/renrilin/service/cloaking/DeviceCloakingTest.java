package com.renrilin.service.cloaking;

import com.ixlatra.service.ServiceHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 18 on Linux through the running service: the authority's device_cloaked setting cloaks the logged-in device
 * (DeviceCloakingLinuxService's indicator file in /var/lib/lorbetec), and a service started later on the machine with
 * the setting off uncloaks it at start, though its own stored setting was never on. The test removes what cloaking
 * made in /var/lib.
 */
@Timeout(180)
class DeviceCloakingTest {

    private static final Path INDICATOR = Path.of("/var/lib/lorbetec/.cloaked");

    @TempDir
    Path tmp;

    @Test
    void aDeviceCloakedInAnEarlierRunIsUncloakedByAServiceStartedWithTheSettingOff() throws Exception {
        final boolean folderWasThere = Files.exists(INDICATOR.getParent());
        try {
            try (ServiceHarness cloaked = new ServiceHarness(tmp.resolve("cloaked"), "setting.device_cloaked=true")) {
                cloaked.startService();
                cloaked.logIn();
                cloaked.waitUntil(() -> Files.exists(INDICATOR), "the device to be cloaked");
            }
            try (ServiceHarness uncloaked = new ServiceHarness(tmp.resolve("uncloaked"), "setting.device_cloaked=false")) {
                uncloaked.startService();
                uncloaked.logIn();
                uncloaked.waitUntil(() -> !Files.exists(INDICATOR), "the device to be uncloaked");
            }
        } finally {
            Files.deleteIfExists(INDICATOR);
            if (!folderWasThere) {
                Files.deleteIfExists(INDICATOR.getParent());
            }
        }
    }
}
