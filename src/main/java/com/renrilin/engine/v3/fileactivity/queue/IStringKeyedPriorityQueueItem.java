package com.renrilin.engine.v3.fileactivity.queue;

/**
 * The queue orders items by compareTo in a set, so items with different keys must never compare
 * equal.
 */
public interface IStringKeyedPriorityQueueItem<T> extends
    Comparable<T> {

    /**
     * Defines a key used to distinguish one item from another in a collection or map (i.e. a key in a database table).
     * 
     * Two items that have the same key are considered the same, if one is added to a {@link StringKeyedPriorityQueue}
     * the newest added item overrides the older item to ensure only one item per unique key is present in the queue.
     * 
     * This key is also used to look up individual items in the queue.
     * 
     * @return a key used to uniquely identify an item from another item of the same {@link Comparable} type
     */
    public String getKey();

}
