/*
 * Creates or removes the macOS LaunchAgent that starts the menubar app at login, once the
 * superclass has decided whether the tray should launch. With a root install, every folder under
 * /Users that has a Library subfolder gets the admin-named plist. Otherwise only the home folder
 * from the config gets the user-named plist. modifyLaunchAgent then either writes the XML from
 * getMenubarPlistContent or deletes the file. When a root install writes the file, it is given the
 * owner of its parent folder, and a failed ownership change deletes the file again.
 */
package com.renrilin.service.systemtray;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.types.Stat;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.inject.Inject;

import static java.util.stream.Collectors.toList;

/**
 * Manage the LaunchAgent plist that starts the menubar after user login
 */
@Singleton
class SystemTrayOnStartupMacService extends SystemTrayOnStartupService {
    /**
     * These pieces are joined in createPlistFilePath, so a user folder such as "/Users/x" becomes
     * "/Users/x/Library/LaunchAgents/<plist name>".
     */
    static final String USERS = "/Users";
    static final String LIBRARY =  "/Library";
    static final String USER_LAUNCH = "/LaunchAgents";

    @Inject
    SystemTrayOnStartupMacService(IServiceConfig config, IServiceModel model,
                                  EventBus systemEventBus, FileUtilityService fileUtilityService, AgentPaths agentPaths,
                                  ISettingsProvider settingsProvider, UniversalStorageService universalStorageService) {
        super(config, model, systemEventBus, fileUtilityService, agentPaths, settingsProvider, universalStorageService);
    }

    /**
     * Create, modify, or delete all LaunchAgent plist files. Each user who has logged in with their home folder will get a file.
     */
    @Override
    void configureSystemTrayOnStartup(boolean launchOnStartup) {
        // If either check fails, an IllegalStateException is thrown before any file is touched.
        Preconditions.checkState(SystemProperties.isOs(Os.Macintosh));
        Preconditions.checkState(!SystemProperties.isDevEnv());
        configureLaunchAgent(launchOnStartup);
    }

    private void configureLaunchAgent(boolean launchOnStartup) {
        if (SystemProperties.isRootInstall()) {
            // Only subfolders of /Users that contain a Library folder are treated as user homes,
            // and each one's toString() becomes the path prefix.
            final List<File> usernames = fileUtilityService.getSubDirectories(fileUtilityService.newFile(USERS))
                    .stream().filter(userDir ->
                        fileUtilityService.newFile(userDir.toString() + LIBRARY).exists())
                        .collect(toList());

            // Every matching user gets the same write or delete, and the file uses the admin plist
            // name because isAdminInstall is passed as true.
            usernames.stream()
                    .map(userDir -> fileUtilityService.newFile(createPlistFilePath(userDir.toString(), true)))
                    .forEach(plist -> modifyLaunchAgent(plist, launchOnStartup));

        } else {
            String userHome = config.getConfig().getUserHome().getValue();
            // With no home folder in the config nothing changes yet; the superclass listens for
            // UserHomeModifiedEvent, so this runs again once the value is set.
            if (userHome == null) {
                log.warn("User's home directory is not yet in the config, cannot create LaunchAgent");
                return;
            }
            // A non-root install uses the user plist name, for example
            // "<home>/Library/LaunchAgents/com.lorbetec.menubar.user.plist".
            File trayLaunchAgent = fileUtilityService.newFile(createPlistFilePath(userHome, false));
            modifyLaunchAgent(trayLaunchAgent, launchOnStartup);
        }
    }

    private void modifyLaunchAgent(File trayLaunchAgent, boolean launchOnStartup) {
        if (launchOnStartup) {
            writeLaunchAgent(trayLaunchAgent);
        } else {
            deleteLaunchAgent(trayLaunchAgent);
        }
    }

    /**
     * Write the menubar.plist file
     */
    private void writeLaunchAgent(File trayLaunchAgent) {
        // If ensurePath reports false, only a warning is logged and no file is written.
        if (fileUtilityService.ensurePath(trayLaunchAgent, true)) {

            try {
                // permissions to grant to the LaunchAgent after creation - same as parent folder
                final Stat parentPermissions = fileUtilityService.lstat(trayLaunchAgent.getParentFile());
                // The parent's stat is read before writing so its uid and gid can be copied; if it
                // is null, nothing is written.
                if (parentPermissions != null) {
                    // write the file
                    fileUtilityService.write(trayLaunchAgent.toPath(), getMenubarPlistContent().getBytes(), StandardOpenOption.CREATE);

                    log.info("System tray LaunchAgent '{}' created. Now modifying permissions.", trayLaunchAgent.getPath());

                    // when running as root, give the LaunchAgent the owner of its parent folder
                    if (SystemProperties.isRootInstall()) {
                        // chown the LaunchAgent
                        if (fileUtilityService.lchown(trayLaunchAgent, parentPermissions.getUid(), parentPermissions.getGid())) {
                            log.info("LaunchAgent permissions have been set to that of the parent directory");
                        } else {
                            log.warn("Failure modifying permissions of LaunchAgent! The LaunchAgent will be deleted.");
                            deleteLaunchAgent(trayLaunchAgent);
                        }
                    }
                } else {
                    log.warn("System tray LaunchAgent parent permissions not found. The LaunchAgent will not be created.");
                }

            } catch (IOException ioe) {
                log.warn("Could not write to LaunchAgent file '{}'", trayLaunchAgent.getPath());
            }

        } else {
            log.warn("Could not ensure path to LaunchAgent file '{}'", trayLaunchAgent.getPath());
        }
    }

    /**
     * Delete the menubar.plist file
     */
    private void deleteLaunchAgent(File trayLaunchAgent) {
        // Both outcomes are only logged, so a failed delete does not stop the other users' files
        // from being processed in a root install.
        if (fileUtilityService.deleteAll(trayLaunchAgent)) {
            log.info("System tray LaunchAgent '{}' deleted.", trayLaunchAgent.getPath());
        } else {
            log.warn("System tray LaunchAgent '{}' not deleted.", trayLaunchAgent.getPath());
        }
    }

    /**
     * Generate the absolute path string to the Menubar LaunchAgent in the given user folder
     */
    private String createPlistFilePath(String userFolder, boolean isAdminInstall) {
        // Example: ("/Users/x", true) gives
        // "/Users/x/Library/LaunchAgents/com.lorbetec.menubar.plist", and with false the name ends
        // in ".user.plist".
        return userFolder + LIBRARY + USER_LAUNCH + File.separator
                + (isAdminInstall ? SystemTrayConstants.MENUBAR_PLIST : SystemTrayConstants.MENUBAR_USER_PLIST);
    }

    /**
     * Generate the text content for the Menubar LaunchAgent
     */
    private String getMenubarPlistContent() {
        // The agent starts LorbeTecDesktop from inside the app package with --menubar
        // --desktop=false. RunAtLoad makes launchd start it as soon as the agent loads at login.
        String appPath = agentPaths.getMacAppPackage().toString();

        // The Label is the same whichever plist file name is used, and the executable variable is
        // not used in the XML below.
        String label = "com.lorbetec.menubar";
        String executable = "LorbeTec";

        // The first ProgramArguments entry is the app package path with
        // "/Contents/MacOS/LorbeTecDesktop" appended, and appPath is inserted into the XML without
        // escaping.
        return
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n"
            + "<dict>\n"
            + "\t<key>Label</key>\n"
            + "\t<string>" + label + "</string>\n"
            + "\t<key>ProgramArguments</key>\n"
            + "\t<array>\n"
            + "\t\t<string>"+ appPath+ "/Contents/MacOS/LorbeTecDesktop</string>\n"
            + "\t\t<string>" + "--menubar" + "</string>\n"
            + "\t\t<string>" + "--desktop=false" + "</string>\n"
            + "\t</array>\n"
            + "\t<key>RunAtLoad</key>\n"
            + "\t<true/>\n"
            + "</dict>\n"
            + "</plist>";
    }

}
