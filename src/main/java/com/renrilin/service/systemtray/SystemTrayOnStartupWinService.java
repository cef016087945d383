package com.renrilin.service.systemtray;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.io.FileUtilityService;
import com.renrilin.os.win.registry.NativeRegistryEditor;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

/**
 * Manage the 'Run' registry key that tells Windows to boot the system tray after login.
 * See superclass for more.
 */
@Singleton
class SystemTrayOnStartupWinService extends SystemTrayOnStartupService {
    /** The path (second argument) when creating the registry key */
    private static final String WIN_RUN_REGISTRY_KEY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    /** The name of the registry key (third argument) */
    private static final String WIN_RUN_REGISTRY_KEY_NAME = "LorbeTecTray";

    /** The path to the Windows system tray executable */
    private static final String WIN_TRAY_EXE_PATH = "electron\\LorbeTecDesktop.exe";

    /** The arguments that the tray executable will be run with on reboot after login as Administrator */
    private static final String WIN_TRAY_ARGUMENTS_ROOT = "--menubar --desktop=false";

    /** The arguments that the tray executable will be run with on reboot after login as User (non-Admin) */
    private static final String WIN_TRAY_ARGUMENTS_USER = WIN_TRAY_ARGUMENTS_ROOT + " --user.install";

    @Inject
    SystemTrayOnStartupWinService(IServiceConfig config, IServiceModel model,
                                  EventBus systemEventBus, FileUtilityService fileUtilityService, AgentPaths agentPaths,
                                  ISettingsProvider settingsProvider, UniversalStorageService universalStorageService) {
        super(config, model, systemEventBus, fileUtilityService, agentPaths, settingsProvider, universalStorageService);
    }

    /**
     * Creates, or deletes, the registry key that tells Windows to run the system tray on reboot.
     * Also cleans up an existing shortcut file for the system tray that was previously used.
     */
    @Override
    void configureSystemTrayOnStartup(boolean launchOnStartup) {
        // Each check throws IllegalStateException on another OS or in a dev environment.
        // getSystemTrayOnStartupServiceClass never picks this class in those cases.
        Preconditions.checkState(SystemProperties.isOs(Os.Windows));
        Preconditions.checkState(!SystemProperties.isDevEnv());
        configureStartMenu(launchOnStartup);
    }

    /**
     * Returns the registry value, the full command line that will run on reboot for the system tray.
     * User installation argument: --user.install
     * Root installation: argument is absent.
     *
     * @param isRoot                If true, do not include the user installation argument
     * @return  registry value
     * @throws IOException if the canonical path of the tray executable cannot be resolved
     */
    @VisibleForTesting
    String getWindowsTrayRunRegistryValue(boolean isRoot) throws IOException {
        // The absolute path
        final String absoluteTrayExePath = super.fileUtilityService.newFile(".", WIN_TRAY_EXE_PATH).getCanonicalPath();

        // The arguments
        final String trayArgs = (isRoot) ? WIN_TRAY_ARGUMENTS_ROOT : WIN_TRAY_ARGUMENTS_USER;

        // REG SZ is a one line string, with arguments, enclosed in double-quotes.
        // e.g. "C:\Program Files\...\CrashPlan\electron\CrashPlanDesktop.exe" --menubar --desktop=false --user.install
        final String cptExePath = "\"" + absoluteTrayExePath + "\" " + trayArgs;

        // The quotes keep spaces in the path, such as in Program Files, from splitting the command
        // line at login.
        return cptExePath;
    }

    /**
     * Create (or delete) the registry key that tells Windows to boot the system tray after login.
     *
     * @param includeCPT  Whether to create the registry key; otherwise it is deleted.
     *                    Old startup shortcuts are always cleaned up.
     */
    private void configureStartMenu(boolean includeCPT) {
        try {
            final boolean root = SystemProperties.isRootInstall();
            // A root install writes the machine-wide Run value, which every user's login reads.
            // Otherwise only the current user's Run key is used.
            final NativeRegistryEditor registry = (root) ? NativeRegistryEditor.getLocalMachine() : NativeRegistryEditor.getCurrentUser();

            // Create the new registry key
            if(includeCPT) {
                // The executable path is taken relative to ".", so the working directory at this
                // call decides the command stored.
                final String cptExePath = getWindowsTrayRunRegistryValue(root);

                log.info("Creating tray run registry key {} in {}. cptExePath={}", WIN_RUN_REGISTRY_KEY_NAME, WIN_RUN_REGISTRY_KEY_PATH, cptExePath);
                // The value is written again on every enable, so its path and arguments follow the
                // current install type.
                registry.setValue(WIN_RUN_REGISTRY_KEY_PATH, WIN_RUN_REGISTRY_KEY_NAME, cptExePath);
            } else {
                // Remove the key
                final boolean deleted = registry.deleteValue(WIN_RUN_REGISTRY_KEY_PATH, WIN_RUN_REGISTRY_KEY_NAME);

                // A failed delete is only logged. The next trigger with launch disabled tries
                // again.
                if (!deleted) {
                    log.warn("Unable to delete tray registry key {} in {}. Delete failed.", WIN_RUN_REGISTRY_KEY_NAME, WIN_RUN_REGISTRY_KEY_PATH);
                } else {
                    log.info("Deleted tray registry key {} in {}.", WIN_RUN_REGISTRY_KEY_NAME, WIN_RUN_REGISTRY_KEY_PATH);
                }
            }

            // The system tray could previously be launched through a common startup shortcut
            // instead of by a run registry key. Delete any such shortcut that still exists.
            final List<String> shortcutPaths = Lists.newArrayList("LorbeTec", "LorbeTec PRO", "LorbeTec PROe");
            // The all-users startup folder is always read from the machine hive, whatever the
            // install type. Old shortcuts lived there.
            final String startupPath = NativeRegistryEditor.getLocalMachine().getValue("Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Startup");
            for(String sPath : shortcutPaths) {
                // "LorbeTec Tray.lnk"
                final String cptFileName = sPath + " Tray.lnk";
                // "C:/ProgramData/Microsoft/Windows/Start Menu/Programs/StartUp/LorbeTec Tray.lnk"
                final File startupShortcut = super.fileUtilityService.newFile(startupPath + "/" + cptFileName);

                // The isFile check keeps a directory with the same name from being deleted. A
                // failed delete is not reported and is retried on the next configuration.
                if(startupShortcut.exists() && startupShortcut.isFile()) {
                    log.info("Deleting old common startup shortcut; startupShortcut={}", startupShortcut);
                    startupShortcut.delete();
                }
            }

        } catch (Throwable e) {
            // Any failure is logged and swallowed, so the event handler that called this never
            // sees it. If the registry step throws, shortcut cleanup is skipped.
            log.error("Problem configuring start menu! " + e, e);
        }
    }

}
