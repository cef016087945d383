// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.network.netty;

import io.netty.buffer.PooledByteBufAllocator;

/**
 * Builds a Netty pooled buffer allocator from a few tuned settings.
 */
public class NettyPooledAllocatorBuilder {

    private static final int PAGE_SIZE = 8192;

    private int maxOrder = PooledByteBufAllocator.defaultMaxOrder();
    private int heapArenas = PooledByteBufAllocator.defaultNumHeapArena();
    private int directArenas = PooledByteBufAllocator.defaultNumDirectArena();
    private boolean cacheForAllThreads = true;

    /**
     * Chunks of 2 MB: 8 KB pages, order 8.
     */
    public NettyPooledAllocatorBuilder chunk2Mb() {
        this.maxOrder = 8;
        return this;
    }

    public NettyPooledAllocatorBuilder arenas(int heapArenas, int directArenas) {
        this.heapArenas = heapArenas;
        this.directArenas = directArenas;
        return this;
    }

    public NettyPooledAllocatorBuilder onlyCacheOnNettyThreads() {
        this.cacheForAllThreads = false;
        return this;
    }

    public PooledByteBufAllocator build() {
        return new PooledByteBufAllocator(true, heapArenas, directArenas, PAGE_SIZE, maxOrder,
                PooledByteBufAllocator.defaultSmallCacheSize(), PooledByteBufAllocator.defaultNormalCacheSize(),
                cacheForAllThreads);
    }
}
