// Stand-in for the vendor's queue library, written from its callers: a queue bounded by the summed size of its items.
package com.renrilin.queue;

import java.util.concurrent.BlockingQueue;

/**
 * A blocking queue whose capacity is the summed {@link ISized#size()} of its items, not their number.
 */
public interface RelativeSizedQueue<E extends ISized> extends BlockingQueue<E> {
}
