/*
 * Exposes a DestinationBlockViewVirtualTable as IDestinationBlockView, recording which block
 * checksums are known per destination. Every method catches any Exception, logs it and reports
 * false, so no exception from the table reaches callers.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.localstorage.IDestinationBlockView;
import com.renrilin.engine.v3.localstorage.leveldb.DestinationBlockViewVirtualTable.DestinationBlockViewKey;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class LevelDbDestinationBlockView implements IDestinationBlockView {

    private static final Logger log = LoggerFactory.getLogger(LevelDbDestinationBlockView.class);
    private final DestinationBlockViewVirtualTable db;

    public LevelDbDestinationBlockView(DestinationBlockViewVirtualTable db) {
        this.db = db;
    }

    @Override
    public boolean addRecord(DestinationGuid destinationGuid, MD5Value blockChecksum) {
        // The key alone carries the data: the destination guid and checksum pair is stored with
        // the shared EMPTY_RECORD value, so writing it again overwrites the same key.
        try {
            db.putRecord(
                new DestinationBlockViewKey(destinationGuid, blockChecksum),
                DestinationBlockViewVirtualTable.EMPTY_RECORD);
            return true;
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean containsBlock(DestinationGuid destinationGuid, MD5Value blockChecksum) {
        try {
            // A false result covers both an absent block and a failed lookup; only the log tells
            // the two apart.
            return db.containsBlock(new DestinationBlockViewKey(destinationGuid, blockChecksum));
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean deleteAllBlocksForDestination(DestinationGuid destinationGuid) {
        try {
            db.deleteAllBlocksForDestination(destinationGuid);
            return true;
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean deleteBlocks(DestinationGuid destinationGuid, Iterable<MD5Value> blockChecksums) {
        try {
            db.deleteBlocks(destinationGuid, blockChecksums);
            return true;
        } catch (Exception e) {
            log.warn(e);
            return false;
        }
    }
}
