// Stand-in for the vendor's plan library class, written from its callers.
package com.renrilin.plan;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;

/** How a plan's archive is written: the ciphers, the cipher used and the hash strategy. */
public class PlanArchiveSpec {

    private final BackupCiphers backupCiphers;
    private final BackupCiphers.CipherCode cipherCode;
    private final int archiveHashStrategy;

    public PlanArchiveSpec(BackupCiphers backupCiphers, BackupCiphers.CipherCode cipherCode, int archiveHashStrategy) {
        this.backupCiphers = backupCiphers;
        this.cipherCode = cipherCode;
        this.archiveHashStrategy = archiveHashStrategy;
    }

    public BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    public ICipherPair getCipherPair() {
        return backupCiphers.getCipherPair(cipherCode);
    }

    @Override
    public String toString() {
        return "PlanArchiveSpec[cipherCode=" + cipherCode + ", archiveHashStrategy=" + archiveHashStrategy + "]";
    }
}
