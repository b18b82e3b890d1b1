/*
 * Storage callback for sending one outbox message. On success the message is dropped from storage.
 * On failure, a new send of the same message and outbox folder is scheduled through the background
 * tasks service. Per-message errors are only logged by the base class.
 */
package com.lanrinix.mail.service.background.service;

import android.util.Log;

import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;

import java.text.MessageFormat;

public class MailSendDbCallback extends MailProcessingDbCallback {

    private static final String TAG = MailSendClientCallback.class.getSimpleName();
    private final long outgoingMessageId;
    private final BackgroundTasksService backgroundTasksService;

    public MailSendDbCallback(MailMessagesService messagesService, BackgroundTasksService backgroundTasksService, long outgoingMessageId, long outboxFolderId) {
        super(messagesService, outboxFolderId);
        this.outgoingMessageId = outgoingMessageId;
        this.backgroundTasksService = backgroundTasksService;
    }

    @Override
    public void messagesProcessingSucceded() {
        super.messagesProcessingSucceded();

        //message sent - drop it from outbox
        Log.i(TAG, MessageFormat.format("Message (id ={0}) has been successfully sent. Dropping it from outbox.", outgoingMessageId));
        messagesService.drop(outgoingMessageId);
    }

    @Override
    public void messagesProcessingFailed(Throwable cause) {
        super.messagesProcessingFailed(cause);

        //schedule retry
        Log.i(TAG, MessageFormat.format("Message (id ={0})sending failed. Rescheduling send.", outgoingMessageId));
        // folderId is the outbox folder passed at construction, so the retry targets the same
        // message in the same folder; each failure schedules one more send.
        backgroundTasksService.scheduleSendMessage(outgoingMessageId, folderId);
    }
}
