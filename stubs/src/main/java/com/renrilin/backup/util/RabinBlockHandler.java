// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.util;

/** Takes the blocks a {@link RabinFileBlockBuilder} cuts. */
public interface RabinBlockHandler {

    void handleBlock(RabinFileBlockBuilder.RabinBlock rabinBlock) throws RabinBlockHandlerException;
}
