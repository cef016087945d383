// Stand-in for the vendor's batcher library, written from its callers: items gathered to be handled together.
package com.renrilin.batcher;

import java.util.List;

public interface IBatch<T> {

    void add(T item);

    /** The summed size of the items. */
    long size();

    int numItems();

    List<T> getBatchItems();
}
