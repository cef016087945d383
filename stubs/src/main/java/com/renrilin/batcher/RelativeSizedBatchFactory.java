// Stand-in for the vendor's batcher library, written from its callers: makes batches sized by their items' sizes.
package com.renrilin.batcher;

import java.util.ArrayList;
import java.util.List;

import com.renrilin.queue.ISized;

/** Makes batches whose size is the summed {@link ISized#size()} of their items. */
public class RelativeSizedBatchFactory {

    public <T extends ISized> IBatch<T> newBatch() {
        return new IBatch<T>() {
            private final List<T> items = new ArrayList<>();
            private long size;

            @Override
            public void add(final T item) {
                items.add(item);
                size += item.size();
            }

            @Override
            public long size() {
                return size;
            }

            @Override
            public int numItems() {
                return items.size();
            }

            @Override
            public List<T> getBatchItems() {
                return items;
            }

            @Override
            public String toString() {
                return "Batch[numItems=" + items.size() + ", size=" + size + "]";
            }
        };
    }
}
