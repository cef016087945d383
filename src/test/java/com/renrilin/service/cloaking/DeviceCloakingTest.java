package com.renrilin.service.cloaking;

import com.ixlatra.service.ServiceHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Device cloaking on Linux through the running service: the authority's device_cloaked setting cloaks the logged-in device
 * (DeviceCloakingLinuxService's indicator file in /var/lib/lorbetec and Hidden=true in its desktop entry, with or
 * without a final newline), and a service started later on the machine with the setting off uncloaks it at start, though
 * its own stored setting was never on. The test puts both machine files back as it found them.
 */
@Timeout(180)
class DeviceCloakingTest {

    private static final Path INDICATOR = Path.of("/var/lib/lorbetec/.cloaked");
    private static final Path DESKTOP_ENTRY = Path.of("/usr/share/applications/lorbetec.desktop");

    @TempDir
    Path tmp;

    @ParameterizedTest
    @ValueSource(strings = { "", "\n" })
    void aDeviceCloakedInAnEarlierRunIsUncloakedByAServiceStartedWithTheSettingOff(String end) throws Exception {
        final boolean folderWasThere = Files.exists(INDICATOR.getParent());
        final byte[] indicator = Files.exists(INDICATOR) ? Files.readAllBytes(INDICATOR) : null;
        final byte[] desktopEntry = Files.exists(DESKTOP_ENTRY) ? Files.readAllBytes(DESKTOP_ENTRY) : null;
        final String entry = "[Desktop Entry]\nName=LorbeTec\nHidden=";
        try {
            Files.deleteIfExists(INDICATOR);
            Files.writeString(DESKTOP_ENTRY, entry + "false" + end);
            try (ServiceHarness cloaked = new ServiceHarness(tmp.resolve("cloaked"), "setting.device_cloaked=true")) {
                cloaked.startService();
                cloaked.logIn();
                cloaked.waitUntil(() -> Files.exists(INDICATOR) && Files.readString(DESKTOP_ENTRY).equals(entry + "true" + end), "the device to be cloaked");
            }
            try (ServiceHarness uncloaked = new ServiceHarness(tmp.resolve("uncloaked"), "setting.device_cloaked=false")) {
                uncloaked.startService();
                uncloaked.logIn();
                uncloaked.waitUntil(() -> !Files.exists(INDICATOR) && Files.readString(DESKTOP_ENTRY).equals(entry + "false" + end), "the device to be uncloaked");
            }
        } finally {
            try {
                putBack(INDICATOR, indicator);
                if (!folderWasThere) {
                    Files.deleteIfExists(INDICATOR.getParent());
                }
            } finally {
                putBack(DESKTOP_ENTRY, desktopEntry);
            }
        }
    }

    private static void putBack(Path file, byte[] content) throws Exception {
        if (content == null) {
            Files.deleteIfExists(file);
        } else {
            Files.write(file, content);
        }
    }
}
