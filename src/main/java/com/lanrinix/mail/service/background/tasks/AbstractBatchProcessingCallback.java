/*
 * Tracks the message UIDs of a batch task that have not been reported as processed, so that a
 * partial run can be rescheduled with only the remainder. The set starts with every UID from the
 * task parameters, and messageProcessed removes UIDs from it. getTaskForReprocessing passes the
 * leftovers to the subclass's createParametersForReprocessing, then rewrites the definition or
 * returns null.
 */
package com.lanrinix.mail.service.background.tasks;

import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.transport.receiver.MailMessageBatchProcessingCallback;

import java.util.HashSet;
import java.util.Set;

abstract class AbstractBatchProcessingCallback extends AbstractBackgroundTaskCallback implements MailMessageBatchProcessingCallback {
    protected final MailMessagesService messagesService;

    private final Set<Long> unprocessedUids;

    public AbstractBatchProcessingCallback(BackgroundTasksService backgroundTasksService, BackgroundTaskDefinition taskDefinition, MailMessagesService messagesService) {
        super(backgroundTasksService, taskDefinition);
        this.messagesService = messagesService;
        // Calls the abstract getUidsFromTaskParameters from the constructor, before subclass
        // fields are assigned. Implementations must use only their argument.
        this.unprocessedUids = initUnprocessedUids(taskDefinition.getParameters());
    }

    protected abstract long[] getUidsFromTaskParameters(BackgroundTaskParameters taskParameters);

    private Set<Long> initUnprocessedUids(BackgroundTaskParameters taskParameters) {
        long[] messageUids = getUidsFromTaskParameters(taskParameters);
        // Sized to avoid rehashing. For 100 UIDs the capacity is 120, which rounds up to a
        // 128-slot table with a resize threshold of 115, so all 100 fit.
        HashSet<Long> uidsSet = new HashSet<Long>((int) (messageUids.length * 1.2), 0.9f);
        for (long uid : messageUids) {
            uidsSet.add(uid);
        }
        return uidsSet;
    }

    /**
     * Notifies callback target that a message was successfully processed
     *
     * @param messageUid UId of a processed message
     */
    @Override
    public void messageProcessed(long messageUid) {
        unprocessedUids.remove(messageUid);
    }

    @Override
    protected BackgroundTaskDefinition getTaskForReprocessing(BackgroundTaskDefinition taskDefinition) {
        BackgroundTaskParameters reprocessingParameters = createParametersForReprocessing(unprocessedUids, taskDefinition.getParameters());
        // Cleared so that a second call builds no parameters from stale UIDs.
        unprocessedUids.clear();
        if (reprocessingParameters != null) {
            // The same definition object is changed in place and returned, so the base class
            // persists it without dropping the original.
            taskDefinition.setParameters(reprocessingParameters);
        } else {
            // Null tells the base class to drop the task.
            taskDefinition = null;
        }
        return taskDefinition;
    }

    protected abstract BackgroundTaskParameters createParametersForReprocessing(Set<Long> unprocessedUids, BackgroundTaskParameters oldParameters);
}
