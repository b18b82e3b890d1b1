/*
 * Decorates the database sync callback so that each database change is followed by a client
 * notification. Every override runs the inherited MailSyncDbCallback step first and then forwards
 * the same event to the MailSyncClientCallback. Server UIDs are turned into local message ids
 * through getMailMessageId before anything is sent to the client.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailMessageContentData;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MailThreadsService;

public class MailSyncClientCallbackAdapter extends MailSyncDbCallback {
    private final MailSyncClientCallback clientCallback;

    /**
     * @param messagesService Database service for Mail Messages
     * @param threadsService Database service for Mail Threads
     * @param folder Mail folder, which is going to be synchronized
     * @param clientCallback Callback to notify UI components about changes
     */
    public MailSyncClientCallbackAdapter(MailMessagesService messagesService, MailThreadsService threadsService, MailFolder folder, MailSyncClientCallback clientCallback) {
        super(messagesService, threadsService, folder);
        this.clientCallback = clientCallback;
    }

    @Override
    public void updateMessage(long uid, boolean isRead, boolean isStarred) {
        super.updateMessage(uid, isRead, isStarred);
        // The client works with local ids, so the server UID is mapped through getMailMessageId
        // after the database update.
        clientCallback.onMessageUpdated(getMailMessageId(uid), isRead, isStarred);
    }

    @Override
    protected void dropMessage(long uid) {
        // Order matters: the local id is resolved while the message is still stored, before
        // super.dropMessage asks messagesService to drop it by folder and uid.
        long messageId = getMailMessageId(uid);
        super.dropMessage(uid);
        clientCallback.onMessageDropped(messageId);
    }

    @Override
    public MailBoxMessage createMessage(MailBoxMessage messageData, Headers headers, ThreadMessageReferenceInfo parentRefInfo) {
        // The client receives the message returned by the database step, so the folder id and id
        // it reads come from the stored message rather than from the incoming messageData.
        MailBoxMessage newMessage = super.createMessage(messageData, headers, parentRefInfo);
        clientCallback.onMessageCreated(newMessage);
        return newMessage;
    }

    @Override
    public void messageProcessError(Exception ex, long messageUID) {
        super.messageProcessError(ex, messageUID);
        // Errors are first handled by the database callback, which keeps a failed UID out of the
        // drop set, and are then passed on to the client unchanged.
        clientCallback.messageProcessError(ex, messageUID);
    }

    @Override
    public void messagesProcessingFailed(Throwable ex) {
        super.messagesProcessingFailed(ex);
        clientCallback.messagesProcessingFailed(ex);
    }

    @Override
    public void messagesProcessingSucceded() {
        super.messagesProcessingSucceded();
        clientCallback.messagesProcessingSucceded();
    }

    @Override
    public void setMessageData(long messageUid, MailMessageContentData messageData) {
        super.setMessageData(messageUid, messageData);
        // Sent only after the content is stored by the super call, so the client can load it on
        // receipt.
        clientCallback.onMessageDataReady(getMailMessageId(messageUid));
    }
}
