package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;

import java.text.MessageFormat;

/**
 * Callback, which keeps information about messages, which were created on server
 * to database and schedules them for reprocessing in case of error.
 */
class AddMessageToFolderDbCallback extends AbstractBackgroundTaskCallback implements AddMessageToFolderCallback {
    private final static String TAG = AddMessageToFolderDbCallback.class.getSimpleName();

    private final MailMessagesService messagesService;

    public AddMessageToFolderDbCallback(BackgroundTasksService backgroundTasksService, BackgroundTaskDefinition taskDefinition, MailMessagesService messagesService) {
        super(backgroundTasksService, taskDefinition);
        this.messagesService = messagesService;
    }

    @Override
    public void messageAdded(long tempUid, MailBoxMessage message) {
        // The uid is set before persisting so that the stored message carries it.
        message.setUid(tempUid);
        messagesService.persist(message);
        Log.i(TAG, MessageFormat.format("Message \"{0}\" (uid = {1}) was added to server", message.getSubject(), tempUid));
    }

    /**
     * Returning the unchanged definition keeps it stored when processing finishes, so the whole
     * add is repeated. Only messagesProcessingSucceded removes it.
     */
    @Override
    protected BackgroundTaskDefinition getTaskForReprocessing(BackgroundTaskDefinition taskDefinition) {
        // there is no support of tasks with partial execution while adding message to server
        return taskDefinition;
    }
}
