/*
 * Makes a thread pool take queued work by priority. Both newTaskFor methods wrap each task in a
 * comparable future stamped with a rising number, and the priority queue given to the constructor
 * sorts those futures. Tasks reach the queue as these futures only through the submit and invoke
 * methods, which are the ones that call newTaskFor.
 */
package com.lanrinix.mail.service.background.service;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Executor whose queue orders submitted tasks by MailServerPrioritisedTask.compareTo (lower
 * first) and, among equal priorities, by submission order.
 */
public class PrioritizedThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Shared by both newTaskFor methods, so every task gets a unique, increasing number that keeps
     * first-in, first-out order among equal priorities.
     */
    private final AtomicLong submissionCounter = new AtomicLong();

    public PrioritizedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                         PriorityBlockingQueue<Runnable> workQueue) {
        // The priority queue hands out tasks in compareTo order, not arrival order. Because the
        // queue is unbounded, the pool never grows past corePoolSize.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PrioritizedFuture<T>(runnable, value, submissionCounter.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PrioritizedFuture<T>(callable, submissionCounter.getAndIncrement());
    }

    /**
     * Queue entry: a cancellable future that compares by its task, then by submission number.
     */
    private static class PrioritizedFuture<T> extends FutureTask<T> implements Comparable<PrioritizedFuture<?>> {
        /**
         * The wrapped Runnable or Callable, kept so that the priority of the original task can be
         * compared.
         */
        private final Object task;
        private final long submissionNumber;

        PrioritizedFuture(Runnable runnable, T value, long submissionNumber) {
            super(runnable, value);
            this.task = runnable;
            this.submissionNumber = submissionNumber;
        }

        PrioritizedFuture(Callable<T> callable, long submissionNumber) {
            super(callable);
            this.task = callable;
            this.submissionNumber = submissionNumber;
        }

        @Override
        public int compareTo(PrioritizedFuture<?> another) {
            int result = 0;
            // Priority is compared only when both tasks are prioritised; if either is another
            // kind, the order falls to the submission number.
            if (task instanceof MailServerPrioritisedTask && another.task instanceof MailServerPrioritisedTask) {
                result = ((MailServerPrioritisedTask) task).compareTo((MailServerPrioritisedTask) another.task);
            }
            if (result == 0) {
                // Tasks of equal priority numbered 3 and 7 give -1, so 3 runs first. Comparing
                // instead of subtracting avoids a long difference that would overflow when cast to
                // int.
                result = submissionNumber < another.submissionNumber ? -1
                        : (submissionNumber == another.submissionNumber ? 0 : 1);
            }
            return result;
        }
    }
}
