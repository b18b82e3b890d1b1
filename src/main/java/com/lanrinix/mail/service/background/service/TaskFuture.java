/*
 * Wraps the Future of a submitted MailServerPrioritisedTask so that cancelling the future also
 * calls cancel on the task itself.
 */
package com.lanrinix.mail.service.background.service;

import java.util.concurrent.Future;

public class TaskFuture<V> extends FutureWrapper<V> {
    private final MailServerPrioritisedTask task;

    public TaskFuture(Future<V> future, MailServerPrioritisedTask task) {
        super(future);
        this.task = task;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The task is cancelled first, even when the wrapped cancel then returns false.
        task.cancel();
        return super.cancel(mayInterruptIfRunning);
    }
}
