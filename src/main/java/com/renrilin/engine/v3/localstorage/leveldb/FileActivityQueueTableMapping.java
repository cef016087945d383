/*
 * Tracks which of two alternating queue tables is current, using one shared instance each for
 * QUEUE_0 and QUEUE_1. toggle switches between the two states, and getQueueMapping turns a state
 * into a pair of table bytes, 8 and 9, with the current and future roles swapped between the
 * states.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;

/**
 * Maintains and provides a way to work with a QueuePointer.
 */
public class FileActivityQueueTableMapping {

    public static final FileActivityQueueTableMapping queue0 = new FileActivityQueueTableMapping(
            FileActivityQueuePointer.QUEUE_0);
    private static final FileActivityQueueTableMapping queue1 = new FileActivityQueueTableMapping(
            FileActivityQueuePointer.QUEUE_1);

    private final FileActivityQueuePointer currentState;

    private FileActivityQueueTableMapping(FileActivityQueuePointer state) {
        currentState = state;
    }

    static FileActivityQueueTableMapping fromFileActivityQueuePointer(FileActivityQueuePointer state) {
        // Matches by enum name: QUEUE_0 maps to queue0 and every other value maps to queue1.
        return state.name().equals(FileActivityQueuePointer.QUEUE_0.name()) ? queue0 : queue1;
    }

    public FileActivityQueuePointer getFileActivityQueuePointer() {
        return currentState;
    }

    public FileActivityQueueTableMapping toggle() {
        // equals compares only the pointer state, so toggle gives the right result even for an
        // instance other than the shared queue0.
        return this.equals(queue0) ? queue1 : queue0;
    }

    public QueueMapping getQueueMapping() {
        // QUEUE_0 uses table byte 8 as current and 9 as future, and QUEUE_1 does the reverse, so
        // after a toggle the former future table becomes the current one.
        if (currentState == FileActivityQueuePointer.QUEUE_0) {
            return new QueueMapping(
                    (byte) 8,
                    (byte) 9);
        }

        return new QueueMapping(
                (byte) 9,
                (byte) 8);
    }

    public class QueueMapping {
        public final byte ungovernedCurrentQueue;
        public final byte ungovernedFutureQueue;

        QueueMapping(byte ungovernedCurrentQueue, byte ungovernedFutureQueue) {
            this.ungovernedCurrentQueue = ungovernedCurrentQueue;
            this.ungovernedFutureQueue = ungovernedFutureQueue;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((currentState == null) ? 0 : currentState.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileActivityQueueTableMapping other = (FileActivityQueueTableMapping) obj;
        if (currentState != other.currentState)
            return false;
        return true;
    }
}
