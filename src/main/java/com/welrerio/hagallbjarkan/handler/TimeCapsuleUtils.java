/*
 * Objects by key, each in a TimeCapsule that lives for lifetime ms since it was put, updated or
 * refreshed. forEach visits the living ones only; forEachAll and fetch reach every object, so a
 * device that is in use over its connection, and so no longer advertises, stays reachable.
 */
package com.welrerio.hagallbjarkan.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeCapsuleUtils<K, V> {

    private final Map<K, TimeCapsule<V>> capsules = new ConcurrentHashMap<>();
    private final long lifetime;

    public TimeCapsuleUtils(long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Stores consumer.get() under a new key, or hands the stored object to consumer.accept, and
     * refreshes it. Returns the stored object.
     */
    public V putAndUpdate(K key, CapsuleConsumer<V> consumer) {
        TimeCapsule<V> capsule = capsules.compute(key, (k, old) -> {
            if (old == null) {
                return new TimeCapsule<>(consumer.get());
            }
            consumer.accept(old.getObj());
            old.refresh();
            return old;
        });
        return capsule.getObj();
    }

    public V fetch(K key) {
        TimeCapsule<V> capsule = capsules.get(key);
        return capsule == null ? null : capsule.getObj();
    }

    public void refresh(K key) {
        TimeCapsule<V> capsule = capsules.get(key);
        if (capsule != null) {
            capsule.refresh();
        }
    }

    public void remove(K key) {
        capsules.remove(key);
    }

    public void clear() {
        capsules.clear();
    }

    public void forEach(Forcible<K, V> forcible) {
        capsules.forEach((key, capsule) -> {
            if (capsule.isAlive(lifetime)) {
                forcible.forEach(key, capsule);
            }
        });
    }

    public void forEachAll(Forcible<K, V> forcible) {
        capsules.forEach(forcible::forEach);
    }

    public interface Forcible<K, V> {
        void forEach(K key, TimeCapsule<V> capsule);
    }
}
