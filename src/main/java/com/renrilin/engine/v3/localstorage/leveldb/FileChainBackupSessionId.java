/*
 * Identifies a file chain by plan and destination, written as a fixed 16-byte key: the plan uid
 * long followed by the destination guid long. The nested factory reports that length and reads the
 * two longs back in the same order that putKeyBytes writes them, so a pair round-trips through a
 * ByteBuffer. equals and hashCode use both longs.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.filechain.IFileChainUid;
import com.renrilin.engine.v3.filechain.IFileChainUidFactory;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.nio.ByteBuffer;

public class FileChainBackupSessionId implements IFileChainUid {

    public static class FileChainBackupSessionIdFactory implements IFileChainUidFactory<FileChainBackupSessionId> {

        @Override
        public int getKeyBytesLength() {
            return KEY_LENGTH;
        }

        @Override
        public FileChainBackupSessionId readKeyBytes(ByteBuffer buffer) {
            // planUid and destinationGuid were written in this order by putKeyBytes, so we read them back the same way
            long planUid = buffer.getLong();
            // Each getLong advances the buffer by 8 bytes, leaving it just past this id's 16 bytes
            // for whatever the caller reads next.
            long destinationId = buffer.getLong();

            return FileChainBackupSessionId.of(new BackupSessionId(PlanUid.of(planUid), DestinationGuid
                    .of(destinationId)));
        }
    }

    /**
     * Two 8-byte longs, 16 bytes in all; this must match exactly what putKeyBytes writes and what
     * readKeyBytes consumes.
     */
    static final int KEY_LENGTH = Long.BYTES * 2;

    long planUid;
    long destinationGuid;

    public FileChainBackupSessionId(BackupSessionId backupSessionId) {
        this.planUid = backupSessionId.getPlanUid().asPrimitive();
        this.destinationGuid = backupSessionId.getDestinationGuid().asPrimitive();
    }

    @Override
    public void putKeyBytes(ByteBuffer buffer) {
        // The buffer needs 16 bytes remaining, otherwise ByteBuffer throws
        // BufferOverflowException.
        buffer.putLong(planUid);
        buffer.putLong(destinationGuid);
    }

    public static FileChainBackupSessionId of(BackupSessionId backupSessionId) {
        return new FileChainBackupSessionId(backupSessionId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each long's high and low 32 bits together with XOR before mixing them in, the same
        // folding Long.hashCode uses.
        result = prime * result + (int) (destinationGuid ^ (destinationGuid >>> 32));
        result = prime * result + (int) (planUid ^ (planUid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileChainBackupSessionId other = (FileChainBackupSessionId) obj;
        if (destinationGuid != other.destinationGuid)
            return false;
        if (planUid != other.planUid)
            return false;
        return true;
    }

}
