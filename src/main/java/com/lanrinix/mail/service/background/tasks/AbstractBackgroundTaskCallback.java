/*
 * Base callback for a persisted background task: it logs processing errors and decides at the end
 * whether the stored task definition is dropped or saved again. messagesProcessingSucceded drops
 * the definition outright. messagesProcessingFinished asks the subclass for a reprocessing
 * definition through getTaskForReprocessing. A non-null result is persisted, and the original is
 * dropped first when the result is not equal to it. A null result drops the original.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

abstract class AbstractBackgroundTaskCallback implements MailProcessingCallback {
    private final static String TAG = AbstractBackgroundTaskCallback.class.getSimpleName();

    protected final BackgroundTasksService backgroundTasksService;
    private final BackgroundTaskDefinition taskDefinition;

    public AbstractBackgroundTaskCallback(BackgroundTasksService backgroundTasksService, BackgroundTaskDefinition taskDefinition) {
        this.backgroundTasksService = backgroundTasksService;
        this.taskDefinition = taskDefinition;
    }

    /**
     * Logs a message processing error.
     *
     * @param ex         Raised exception
     * @param messageUID UID of message, which failed processing
     */
    @Override
    public void messageProcessError(Exception ex, long messageUID) {
        // Only logs; tracking which messages still need work is left to subclasses.
        Log.e(TAG, "Error during message processing. UID =  " + messageUID, ex);
    }

    @Override
    public void messagesProcessingFailed(Throwable ex) {
        Log.e(TAG, "Error during messages batch processing. ", ex);
    }

    private void scheduleForReprocessingIfNeeded() {
        BackgroundTaskDefinition reprocessingTask = getTaskForReprocessing(taskDefinition);
        if (reprocessingTask != null) {
            // An equal definition, such as the same object changed in place, is persisted over
            // itself. An unequal one replaces the original.
            if (!reprocessingTask.equals(taskDefinition)) {
                // if reprocessing task form another object, delete original
                backgroundTasksService.drop(taskDefinition);
            }
            backgroundTasksService.persist(reprocessingTask);
        } else {
            // No reprocessing definition means nothing remains to retry, so the task is removed.
            backgroundTasksService.drop(taskDefinition);
        }
    }

    @Override
    public void messagesProcessingFinished() {
        Log.i(TAG, "Finished processing messages.");
        scheduleForReprocessingIfNeeded();
    }

    /**
     * Notifies callback target that all messages were successfully processed successfully.
     */
    @Override
    public void messagesProcessingSucceded() {
        Log.i(TAG, "All messages processed successfully!");
        backgroundTasksService.drop(taskDefinition);
    }

    protected BackgroundTaskDefinition getTaskDefinition() {
        return taskDefinition;
    }

    protected abstract BackgroundTaskDefinition getTaskForReprocessing(BackgroundTaskDefinition taskDefinition);

}
