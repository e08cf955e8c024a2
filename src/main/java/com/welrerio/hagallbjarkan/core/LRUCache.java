/*
 * At most capacity entries; caching one more evicts the least recently cached or fetched entry
 * and hands it to the listener it was cached with.
 */
package com.welrerio.hagallbjarkan.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class LRUCache<K, V> {

    private final int capacity;
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<K, BiConsumer<K, V>> evictionListeners = new LinkedHashMap<>();

    public LRUCache(int capacity) {
        this.capacity = capacity;
    }

    /** The value, or null; a hit counts as a use. */
    public synchronized V fetch(K key) {
        return entries.get(key);
    }

    public void cache(K key, V value, BiConsumer<K, V> evictionListener) {
        Map.Entry<K, V> eldest = null;
        BiConsumer<K, V> listener = null;
        synchronized (this) {
            entries.put(key, value);
            evictionListeners.put(key, evictionListener);
            if (entries.size() > capacity) {
                eldest = entries.entrySet().iterator().next();
                entries.remove(eldest.getKey());
                listener = evictionListeners.remove(eldest.getKey());
            }
        }
        if (listener != null) {
            listener.accept(eldest.getKey(), eldest.getValue());
        }
    }

    public synchronized boolean contain(K key) {
        return entries.containsKey(key);
    }

    public synchronized void remove(K key) {
        entries.remove(key);
        evictionListeners.remove(key);
    }

    /** Empties the cache, handing each entry to action. */
    public void removeAll(BiConsumer<K, V> action) {
        List<Map.Entry<K, V>> removed;
        synchronized (this) {
            removed = new ArrayList<>(entries.entrySet());
            entries.clear();
            evictionListeners.clear();
        }
        for (Map.Entry<K, V> entry : removed) {
            action.accept(entry.getKey(), entry.getValue());
        }
    }
}
