package com.renrilin.service.systemtray;

/**
 * Common system tray properties
 */
final class SystemTrayConstants {

    /**
     * The MacOS tray plist file name
     */
    public static final String MENUBAR_USER_PLIST = "com.lorbetec.menubar.user.plist";
    /**
     * Root installs use this name; user installs use MENUBAR_USER_PLIST.
     */
    public static final String MENUBAR_PLIST      = "com.lorbetec.menubar.plist";

}
