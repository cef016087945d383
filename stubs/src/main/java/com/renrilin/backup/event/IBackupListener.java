// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event;

import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.query.search.CreateSearchArchiveJobEvent;
import com.renrilin.backup.event.query.search.GetSearchArchiveJobEvent;

/**
 * Takes backup events through its {@code handleEvent} overloads; these are the ones of the file
 * version searches, which a listener that does not search leaves alone.
 */
public interface IBackupListener {

    default void handleEvent(SearchFileVersionsEvent event) {
    }

    default void handleEvent(CreateSearchArchiveJobEvent event) {
    }

    default void handleEvent(GetSearchArchiveJobEvent event) {
    }
}
