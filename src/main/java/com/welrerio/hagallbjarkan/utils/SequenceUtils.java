/*
 * A frame sequence byte per key, counting up from 0 and wrapping after 255.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceUtils<K> {

    private final Map<K, Integer> sequences = new ConcurrentHashMap<>();

    public byte nextByteSeq(K key) {
        return (byte) (int) sequences.merge(key, 0, (old, unused) -> (old + 1) & 0xff);
    }

    public void removeByteSeq(K key) {
        sequences.remove(key);
    }

    public void clear() {
        sequences.clear();
    }
}
