// Stand-in for the vendor's file-watcher library, written from its callers: what a watcher driver reports changes to.
package com.renrilin.io.filewatcher;

public interface FileWatcher {

    void fileCreated(String filename, Boolean isDirectory);

    void fileModified(String filename, Boolean isDirectory);

    void fileDeleted(String filename, Boolean isDirectory);

    /**
     * A watched root itself went away or came back.
     */
    void rootChanged(String root);
}
