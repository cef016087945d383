// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.message;

/** Marks the messages a backup destination sends to its client. */
public interface IBackupServerMessage {
}
