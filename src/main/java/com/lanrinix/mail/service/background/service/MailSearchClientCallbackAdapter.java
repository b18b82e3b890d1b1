/*
 * Joins search storage with client notification: each event is first handled by the storage side,
 * then forwarded to the client callback. Matched messages are reported by local id, whether they
 * were newly created or already stored. Errors and success also reach the client.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.MailMessagesService;

public class MailSearchClientCallbackAdapter extends MailSearchDbCallback {

    private final MailSearchClientCallback clientCallback;

    public MailSearchClientCallbackAdapter(MailMessagesService messagesService, long folderId, MailSearchClientCallback clientCallback) {
        super(messagesService, folderId);
        this.clientCallback = clientCallback;
    }

    @Override
    public void updateMessage(long uid, boolean isRead, boolean isStarred) {
        super.updateMessage(uid, isRead, isStarred);
        // The parent updateMessage is a no-op, so stored flags are untouched. The reported id is
        // looked up from this folder and the server UID.
        clientCallback.onMessageFound(getMailMessageId(uid));
    }


    @Override
    public MailBoxMessage createMessage(MailBoxMessage message, Headers messageHeaders, ThreadMessageReferenceInfo refInfo) {
        final MailBoxMessage newMessage = super.createMessage(message, messageHeaders, refInfo);
        // Uses the id of the saved copy returned by the service, not of the message passed in.
        clientCallback.onMessageFound(newMessage.getId());

        return newMessage;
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
