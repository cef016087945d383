// Stand-in for the vendor's service config, written from its callers.
package com.ixlatra.common.config;

/**
 * The first-run hints the UI has already shown.
 */
public enum HelpNovice {
    WELCOME, INTRO, STILL_RUNNING
}
