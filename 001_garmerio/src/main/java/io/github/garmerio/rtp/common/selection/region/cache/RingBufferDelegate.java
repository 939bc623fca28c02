/*
 * Abstracts a ring buffer of untyped items, with plain and silent offer and poll methods and raw
 * callbacks that can be set.
 */
package io.github.garmerio.rtp.common.selection.region.cache;

import java.util.function.Consumer;

public interface RingBufferDelegate {
    void setRawCallbacks(Consumer<Object> offerCallback, Consumer<Object> pollCallback);
    boolean offerItem(Object item);
    boolean offerItemSilently(Object item);
    Object pollItem();
    Object pollItemSilently();
    int size();
    int capacity();
}
