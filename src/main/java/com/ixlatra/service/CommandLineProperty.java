/*
 * Key names for command-line properties: config, version, command, passed-through args and upgrade
 * directory.
 */
package com.ixlatra.service;

public interface CommandLineProperty {

    static public final String CONFIG = "config";
    static public final String VERSION = "version";
    static public final String COMMAND = "command";
    static public final String ARGS = "CP_ARGS";
    static public final String UPGRADE_DIR = "upgradeDir";

}
