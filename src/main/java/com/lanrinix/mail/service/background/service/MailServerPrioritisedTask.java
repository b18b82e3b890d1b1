/*
 * Runnable base for mail server work that orders tasks by an integer priority and reports the
 * outcome to a MailProcessingCallback. run calls performTask, then messagesProcessingSucceded. Any
 * Throwable, including one from the success callback, goes to messagesProcessingFailed. run never
 * calls messagesProcessingFinished.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

/**
 * Base class for mail server requests. Provides prioritization of tasks.
 */
public abstract class MailServerPrioritisedTask implements Runnable, Comparable<MailServerPrioritisedTask> {

    static final int HIGHEST_PRIORITY = 0;
    static final int HIGH_PRIORITY = 10;
    static final int NORMAL_PRIORITY = 50;
    static final int LOWEST_PRIORITY = 100;

    private final int priority;
    private final MailProcessingCallback callback;

    public MailServerPrioritisedTask(int priority, MailProcessingCallback callback) {
        this.priority = priority;
        this.callback = callback;
    }

    @Override
    public int compareTo(MailServerPrioritisedTask another) {
        // A smaller value sorts first: HIGHEST_PRIORITY (0) against NORMAL_PRIORITY (50) gives
        // -50.
        return priority - another.priority;
    }

    @Override
    public final void run() {
        try {
            performTask();
            callback.messagesProcessingSucceded();
        } catch (Throwable e) {
            callback.messagesProcessingFailed(e);
        }
    }


    protected abstract void performTask() throws Throwable;

    /**
     * No-op by default; subclasses add their own stop logic.
     */
    public void cancel() {
    }

    protected MailProcessingCallback getCallback() {
        return callback;
    }
}
