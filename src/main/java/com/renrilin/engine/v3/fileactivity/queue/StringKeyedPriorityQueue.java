package com.renrilin.engine.v3.fileactivity.queue;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a (non blocking) priority queue that uses unique keys to both track the "most recent" piece of data
 * representing an item and to uniquely identify items in the queue.
 * 
 * An item can be added to the queue at any time using {@link #enqueue(IStringKeyedPriorityQueueItem)}. This
 * {@link IStringKeyedPriorityQueueItem item} will be "inserted" based on it's {@link Comparable Natural Ordering}.
 * Items can be removed using {@link #pop()} to get the highest priority item, or {@link #remove(String)}.
 * 
 * Enqueueing an item replaces any existing item in the queue that has the same key.
 * 
 */
public class StringKeyedPriorityQueue<T extends IStringKeyedPriorityQueueItem> {

	private static final Logger log = LoggerFactory.getLogger(StringKeyedPriorityQueue.class);

	/**
	 * Contains the mapping required to {@link #remove(String)} items by {@link IStringKeyedPriorityQueueItem#getKey() Key}
	 * efficiently
	 */
	@GuardedBy("this")
	private final Map<String, T> queueItems;

	/**
	 * Items sorted by their Natural Ordering. Does not handle distinct items that have the same Natural Ordering.
	 * 
	 */
	@GuardedBy("this")
	private final SortedSet<T> prioritySet;

	/**
	 * The map and the set hold the same items, the map by key and the set in priority order.
	 */
	public StringKeyedPriorityQueue() {
		queueItems = new HashMap<>();
		prioritySet = new SizeCachingTreeSet<>();
	}

	/**
	 * Adds the given item to the queue, replacing any existing item with the same key.
	 * 
	 * @param newItem
	 */
	public synchronized void enqueue(@NotNull final T newItem) {
		// Null items and null keys throw before either collection is touched.
		Preconditions.checkNotNull(newItem);

		// The old item must leave the set before the new one is added, since the two may sit at
		// different positions in the order.
		final T removedItem = remove(Preconditions.checkNotNull(newItem.getKey()));

		// The key was just removed, so a previous value means the map and set had diverged. The
		// method throws with newItem already in the map.
		final T mapPutResult = queueItems.put(newItem.getKey(), newItem);
		if (mapPutResult != null) {
			log.warn("enqueue() found unremoved map entry for item={}", new DebugRuntimeException(), mapPutResult);
			throw new IllegalStateException();
		}
		// This fails when an item with another key compares equal to newItem. The map then holds
		// newItem and the set does not.
		final boolean setAddResult = prioritySet.add(newItem);
		if (!setAddResult) {
			log.warn("enqueue() found unremoved set entry for item={}", new DebugRuntimeException(), newItem);
			throw new IllegalStateException();
		}
		log.trace("enqueued newItem={} replacing removedItem={}, prioritySet={}, queueItemsSize={}", newItem, removedItem,
				prioritySet, queueItems.size());
	}

	/**
	 * Removes and returns the highest priority item, or null if the queue is empty.
	 * 
	 */
	public synchronized T pop() {
		try {
			// first() throws NoSuchElementException on an empty set; the catch below turns that
			// into a null return.
			final T highestPriorityItem = prioritySet.first();

			// Removing by key also drops the item from the set through remove(String).
			final T removedItem = remove(highestPriorityItem.getKey());
			if (removedItem == null) {
				log.warn("pop found item missing in map, item={}, prioritySet={}, queueItemsSize={}", new DebugRuntimeException(),
						highestPriorityItem, prioritySet, queueItems.size());
			}
			// verify the item was also removed from the set
			final boolean failToRemoveFromSet = prioritySet.contains(highestPriorityItem);
			if (failToRemoveFromSet) {
				final boolean manualRemovalSuccess = prioritySet.remove(highestPriorityItem);
				log.warn(
						"pop failed to remove first item from prioritySet.  item={}, manualRemovalSuccess={}, prioritySet={}",
						highestPriorityItem, manualRemovalSuccess, prioritySet);
			}
			log.trace("pop removed an item, item={}, prioritySet={}, queueItemsSize={}", highestPriorityItem, prioritySet,
					queueItems.size());

			return Preconditions.checkNotNull(highestPriorityItem);
		}
		catch (final NoSuchElementException e) {
			log.trace("attempting to pop from an empty queue, prioritySet={}, queueItemsSize={}", prioritySet,
					queueItems.size());
			// An empty set with a non-empty map throws IllegalStateException instead of returning
			// null.
			paranoidCheckQueueSizeZero();
			return null;
		}
	}

	/**
	 * Similar to {@link #pop()} except that the given item is returned, but it remains in the queue. This is so that a
	 * consumer can {@link #peek()} at the "next" item, and then if they use it, they can use {@link #pop()}. If they
	 * don't use it, then they can leave it in the queue, and it could be observed by another consumer.
	 * 
	 * @return the highest priority item, or null if the queue is empty
	 */
	public synchronized T peek() {
		try {
			final T highestPriorityItem = prioritySet.first();

			log.trace("peek observed an item, item={} prioritySet={}, queueItemsSize={}", highestPriorityItem, prioritySet,
					queueItems.size());

			return highestPriorityItem;
		}
		catch (final NoSuchElementException e) {
			log.trace("attempting to peek from an empty queue, prioritySet={}, queueItemsSize={}", prioritySet,
					queueItems.size());

			paranoidCheckQueueSizeZero();

			return null;
		}
	}

	/**
	 * Removes the given key from the queue if it is present in this queue (i.e. exact key matching identifies a
	 * {@link IStringKeyedPriorityQueueItem} to remove).
	 * 
	 * @param key
	 */
	public synchronized T remove(final String key) {
		// A null key throws NullPointerException. An unknown key returns null and changes nothing.
		final T removed = queueItems.remove(Preconditions.checkNotNull(key));
		if (removed != null) {
			// The set finds the item by compareTo, not by key.
			final boolean removedFromSet = prioritySet.remove(removed);
			if (!removedFromSet) {
				log.warn("Value missing from prioritySet that was present in this queueItems map for key={}", new DebugRuntimeException(), key);
			}
		}

		return removed;
	}

	/**
	 * Retrieves an item by key from the queue using a key/value map (not looking through the entire queue)
	 * 
	 * @param key
	 * @return the item for the key, or null if none
	 */
	public synchronized T get(final String key) {
		return queueItems.get(Preconditions.checkNotNull(key));
	}

	/**
	 * Uses the set size as the definitive set of tracked entities. Also requires that at least the internal tracking of
	 * entities and the item size are in agreement, else throws an exception
	 * 
	 * @return the number of items in the queue
	 */
	public synchronized int size() {
		// The set size is SizeCachingTreeSet's cached count.
		final int prioritySetSize = prioritySet.size();
		final int queueItemsSize = queueItems.size();
		if (prioritySetSize != queueItemsSize) {
			log.warn("queueItemsSize={} unexpectedly does not equal prioritySetSize={}", queueItemsSize, prioritySetSize);
			throw new IllegalStateException();
		}
		return prioritySetSize;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("KeyedPriorityQueue[");
		builder.append(", prioritySet=");
		builder.append(prioritySet);
		builder.append(", queueItemsSize=");
		builder.append(queueItems.size());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Throws if either the priority set or the queue items are not empty.
	 */
	private void paranoidCheckQueueSizeZero() {
		// Reached only when the set reported no first element, so any map entry left over means
		// the two collections diverged.
		final int queueItemsSize = queueItems.size();
		final int prioritySetSize = prioritySet.size();
		if (queueItemsSize != 0 || prioritySetSize != 0) {
			log.warn("Expected collection sizes to be zero queueItemsSize={}, prioritySetSize={}, prioritySet={}, queueItems={}",
					new DebugRuntimeException(), queueItemsSize, prioritySetSize, prioritySet, queueItems);
			throw new IllegalStateException();
		}
	}

}
