/*
 * Batch callback for a delete task: it logs each UID reported as deleted on the server. When the
 * whole batch succeeds and messages were not archived, it asks BackgroundMailService to receive
 * mail for the trash folder, if one is known. For reprocessing it builds new
 * DeleteMessageTaskParameters that hold only the still-unprocessed UIDs and keep the original
 * folder id and path.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;
import com.lanrinix.mail.model.task.params.DeleteMessageTaskParameters;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.background.service.BackgroundMailService;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Callback, which handles errors during bulk delete operation and
 * schedules them for reprocessing.
 */
class DeleteMailMessagesCallback extends AbstractBatchProcessingCallback {
    private final static String TAG = DeleteMailMessagesCallback.class.getSimpleName();

    private final BackgroundMailService receiveService;
    private final boolean isToArchive;
    private final MailFolder trashFolder;

    public DeleteMailMessagesCallback(BackgroundTasksService backgroundTasksService,
                                      BackgroundTaskDefinition taskDefinition, MailFolder trashFolder,
                                      boolean isToArchive, MailMessagesService messagesService,
                                      BackgroundMailService receiveService) {
        super(backgroundTasksService, taskDefinition, messagesService);
        this.trashFolder = trashFolder;
        this.receiveService = receiveService;
        this.isToArchive = isToArchive;
    }

    @Override
    protected long[] getUidsFromTaskParameters(BackgroundTaskParameters taskParameters) {
        // Runs from the base constructor before this class's fields are set, so it relies only on
        // its argument.
        return ((DeleteMessageTaskParameters) taskParameters).getMessageUids();
    }

    private DeleteMessageTaskParameters getTaskParameters() {
        return (DeleteMessageTaskParameters) getTaskDefinition().getParameters();
    }

    /**
     * Notifies callback target that a message was successfully processed
     *
     * @param messageUid UId of a processed message
     */
    @Override
    public void messageProcessed(long messageUid) {
        super.messageProcessed(messageUid);
        // The folder path is read from the current task definition, whose parameters may already
        // have been replaced for reprocessing; the path is carried over unchanged.
        Log.i(TAG, MessageFormat.format("Message (uid = {0}) was dropped on server from folder {1}",
                messageUid, getTaskParameters().getFolderPath()));
    }

    /**
     * Notifies callback target that all messages were successfully processed successfully.
     */
    @Override
    public void messagesProcessingSucceded() {
        super.messagesProcessingSucceded();
        // No trash refresh when archiving or when there is no trash folder.
        if (!isToArchive && trashFolder != null) {
            receiveService.receiveMails(trashFolder);
        }
    }

    @Override
    protected BackgroundTaskParameters createParametersForReprocessing(Set<Long> unprocessedUids, BackgroundTaskParameters oldParameters) {
        BackgroundTaskParameters parameters;
        // Nothing left means null parameters, and the base class then drops the task.
        if (unprocessedUids.size() == 0) {
            parameters = null;
        } else {
            // Copies the set into an array in HashSet iteration order, which need not match the
            // original order: {7, 3} may become [3, 7].
            long[] uidsArr = new long[unprocessedUids.size()];
            int i = 0;
            for (Long uid : unprocessedUids) {
                uidsArr[i] = uid;
                i++;
            }
            DeleteMessageTaskParameters originalParameters = (DeleteMessageTaskParameters) oldParameters;
            // The archive flag comes from this callback's field, not from the old parameters.
            parameters = new DeleteMessageTaskParameters(originalParameters.getFolderId(),
                    originalParameters.getFolderPath(), uidsArr, isToArchive);
        }
        return parameters;
    }
}
