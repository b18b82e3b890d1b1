/*
 * Send callback that first runs the storage step, which drops the sent message or reschedules it.
 * Only after that step has run does it pass the same event to the client callback, so the client's
 * RSP_OK or error reply follows the outbox handling.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;

public class MailSendClientCallbackAdapter extends MailSendDbCallback {

    private final MailSendClientCallback clientCallback;

    public MailSendClientCallbackAdapter(MailMessagesService messagesService, BackgroundTasksService backgroundTasksService, long outgoingMessageId, long outboxFolderId, MailSendClientCallback clientCallback) {
        super(messagesService, backgroundTasksService, outgoingMessageId, outboxFolderId);
        this.clientCallback = clientCallback;
    }

    @Override
    public void messageProcessError(Exception ex, long uid) {
        super.messageProcessError(ex, uid);
        clientCallback.messageProcessError(ex, uid);
    }

    @Override
    public void messagesProcessingFailed(Throwable cause) {
        super.messagesProcessingFailed(cause);
        clientCallback.messagesProcessingFailed(cause);
    }

    @Override
    public void messagesProcessingSucceded() {
        super.messagesProcessingSucceded();
        clientCallback.messagesProcessingSucceded();
    }
}
