package com.ixlatra.common;

/**
 * The tool that migrates user settings.
 */
public enum MigrationToolType {
    USMT
}
