package com.renrilin.service.cloaking;

import com.ixlatra.service.ui.UIController;
import com.renrilin.io.FileUtilityService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.settings.ISettingsManager;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Manages device cloaking for Linux.
 *
 */
@AuthScope
class DeviceCloakingLinuxService extends DeviceCloakingService {

    /**
     * Resolves to /usr/share/applications/lorbetec.desktop.
     */
    private static final Path DESKTOP_PROPERTIES_FILE = Path.of(
            "/usr/share/applications", "LorbeTec".toLowerCase() + ".desktop"
    );
    private static final String HIDDEN_PREFIX = "Hidden=";
    private static final Path CLOAKING_INDICATOR = Path.of("/var/lib/lorbetec/.cloaked");

    private final FileUtilityService fileUtilityService;

    @Inject
    DeviceCloakingLinuxService(ISettingsManager settingsManager,
                               EventBus systemEventBus,
                               UIController uiController,
                               AgentPaths agentPaths,
                               FileUtilityService fileUtilityService) {
        super(settingsManager, systemEventBus, uiController, agentPaths);
        this.fileUtilityService = fileUtilityService;
    }

    @Override
    void enableCloaking() {
        // The indicator file is handled first, then the desktop entry. Each step logs and
        // continues on failure, so one can succeed while the other fails.
        manageCloakingIndicatorFile(true);
        setHiddenProperty(true);
    }

    @Override
    void disableCloaking() {
        manageCloakingIndicatorFile(false);
        setHiddenProperty(false);
    }

    /**
     * Sets the hidden property on the desktop app properties files to the specified value.
     */
    private void setHiddenProperty(boolean hidden) {
        try {
            String propertiesFileContent = fileUtilityService.getFileContentsAsString(DESKTOP_PROPERTIES_FILE.toFile());
            // Plain text replacement flips every "Hidden=false" to "Hidden=true", or back. If the
            // file has no such line, nothing changes and no line is added.
            String modifiedProperties = propertiesFileContent.replace(HIDDEN_PREFIX + !hidden, HIDDEN_PREFIX + hidden);
            // The write is skipped when nothing changed, so repeating the same state leaves the
            // file untouched.
            if (!modifiedProperties.equals(propertiesFileContent)) {
                fileUtilityService.write(DESKTOP_PROPERTIES_FILE, modifiedProperties.getBytes(), StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (IOException e) {
            // An IO failure is only logged, and cloaking carries on.
            log.warn("Could not modify file {} : {}", DESKTOP_PROPERTIES_FILE, e.getMessage());
        }
    }

    /**
     * Creates an empty file if cloaking is enabled. Deletes the empty file if cloaking is disabled.
     */
    private void manageCloakingIndicatorFile(boolean cloak) {
        if (cloak) {
            try {
                fileUtilityService.ensureExists(CLOAKING_INDICATOR.toFile(), false);
                log.info("Created cloaking file: {}", CLOAKING_INDICATOR);
            } catch (IOException e) {
                log.warn("Failure creating cloaking file {} : {}", CLOAKING_INDICATOR, e.getMessage());
            }
        } else {
            if (fileUtilityService.deleteAll(CLOAKING_INDICATOR.toFile())) {
                log.info("Deleted cloaking file: {}", CLOAKING_INDICATOR);
            } else {
                log.warn("Could not delete cloaking file: {}", CLOAKING_INDICATOR);
            }
        }
    }
}
