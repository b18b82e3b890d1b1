/*
 * Forwards every Future call to the wrapped future unchanged. Subclasses get one place to extend
 * calls such as cancel, while the result, the state and the waits stay those of the inner task.
 */
package com.lanrinix.mail.service.background.service;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future that delegates every call to the wrapped future; subclasses may add to cancel.
 */
public class FutureWrapper<V> implements Future<V> {
    /**
     * Must not be null, since every method dereferences it.
     */
    private final Future<V> future;

    public FutureWrapper(Future<V> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
