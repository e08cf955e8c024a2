/*
 * A one-shot result that one thread waits for and another sets. The first value or throwable
 * wins; a stored throwable is thrown to the waiter at once.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultFuture<T> {

    private final CompletableFuture<T> future = new CompletableFuture<>();

    public void setValue(T value) {
        future.complete(value);
    }

    public void setThrowable(Throwable throwable) {
        future.completeExceptionally(throwable);
    }

    /** Waits without a limit. */
    public T getValue() throws Throwable {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /** Waits at most timeout ms; a timeout throws a RuntimeException. */
    public T getValue(long timeout) throws Throwable {
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        } catch (TimeoutException e) {
            throw new RuntimeException("time out.", e);
        }
    }
}
