// Stand-in for the portal host's LRU cache utility (plain: the members the connector calls).
package com.vmops.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most <code>capacity</code> entries, dropping the least recently used one.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int capacity;

    public LRUCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
