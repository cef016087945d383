package com.renrilin.os;

/**
 * Windows shell folders, found through the environment variables Windows sets for them.
 */
public enum ShellFolder {
    PROGRAMDATA("ProgramData"),
    LOCAL_APPDATA("LOCALAPPDATA");

    private final String variable;

    ShellFolder(String variable) {
        this.variable = variable;
    }

    /**
     * Null where the folder is not defined (any platform but Windows).
     */
    public String getAbsolutePath() {
        return System.getenv(variable);
    }
}
