/*
 * Set of block MD5 checksums scoped by DestinationGuid, supporting single adds, membership checks,
 * bulk deletion from an Iterable and wiping one destination.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.keys.DestinationGuid;

public interface IDestinationBlockView {

   boolean addRecord(DestinationGuid destinationGuid, MD5Value checksum);

   boolean containsBlock(DestinationGuid destinationGuid, MD5Value checksum);

   boolean deleteAllBlocksForDestination(DestinationGuid destinationGuid);

   boolean deleteBlocks(DestinationGuid destinationGuid,Iterable<MD5Value> dataList);

}
