/*
 * One write lock for work that must not overlap.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class LockUtils {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void writeLock(Runnable runnable) {
        lock.writeLock().lock();
        try {
            runnable.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Runs supplier if the lock is free at once; otherwise returns whenTaken without waiting. */
    public <T> T writeTryLock(Supplier<T> supplier, T whenTaken) {
        if (!lock.writeLock().tryLock()) {
            return whenTaken;
        }
        try {
            return supplier.get();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
