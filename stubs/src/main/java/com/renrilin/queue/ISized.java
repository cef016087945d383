// Stand-in for the vendor's queue library, written from its callers: an item that has a size, such as bytes.
package com.renrilin.queue;

public interface ISized {

    int size();
}
