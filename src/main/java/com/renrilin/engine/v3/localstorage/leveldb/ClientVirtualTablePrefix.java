/*
 * One-byte key prefixes that split the single LevelDB keyspace into separate virtual tables, using
 * values 8 through 21.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

/**
 * The first byte of keys used for the virtual tables stored in leveldb. NEVER change these values!
 */
public class ClientVirtualTablePrefix {

    /**
     * Each value must stay unique, or two tables would read each other's keys. Reusing the
     * deprecated 19 or 20 could make keys already on disk appear in another table.
     */
    static final byte FILE_ACTIVITY_UNGOVERNED_QUEUE_PREFIX_0 = 8;
    static final byte FILE_ACTIVITY_UNGOVERNED_QUEUE_PREFIX_1 = 9;
    static final byte LOCAL_FILE_VIEW_PREFIX = 10;
    static final byte IN_FLIGHT_WORK_PREFIX = 11;
    static final byte BACKUP_SESSION_DATA_PREFIX = 12;
    static final byte PLAN_DATA_PREFIX = 13;
    static final byte ENGINE_STATE_PREFIX = 14;
    static final byte DESTINATION_DATA_PREFIX = 15;
    static final byte DESTINATION_BLOCK_VIEW_PREFIX = 16;
    static final byte FILE_CHAIN_PREFIX = 17;
    static final byte SECURE_PATH_SET_PREFIX = 18;
    static final byte FILE_ACTIVITY_GOVERNED_QUEUE_PREFIX_0__DEPRECATED = 19;
    static final byte FILE_ACTIVITY_GOVERNED_QUEUE_PREFIX_1__DEPRECATED = 20;
    static final byte SCAN_ACTIVE_PATHS_PREFIX = 21;

    private ClientVirtualTablePrefix() {
    }

}
