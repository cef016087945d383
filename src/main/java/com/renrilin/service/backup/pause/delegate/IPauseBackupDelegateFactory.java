/*
 * Selects the pause/resume delegate that matches a given archive type.
 */
package com.renrilin.service.backup.pause.delegate;

import com.renrilin.backup.identity.ArchiveType;

@FunctionalInterface
public interface IPauseBackupDelegateFactory {
    IPauseBackupDelegate create(ArchiveType archiveType);
}
