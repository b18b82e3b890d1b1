/*
 * Receive-side storage callback. The IMAP receive and sync code asks it whether a UID is new, then
 * hands it created messages, flag changes and content. Each of these is written through the
 * message service for the folder given at construction. The pre- and post-processing hooks are
 * no-ops here. Search callbacks extend this class, so changes here also reach search results.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailMessageContentData;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.transport.receiver.MailMessagesReceiveCallback;
import com.sun.mail.imap.IMAPFolder;

import java.util.Collection;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Service callback implementation called from imap receive/sync procedures and updates mail box with ne/updated information.
 */
public class MailReceiveDbCallback extends MailProcessingDbCallback implements MailMessagesReceiveCallback {
    private static final String TAG = MailReceiveDbCallback.class.getSimpleName();


    public MailReceiveDbCallback(MailMessagesService messagesService, long folderId) {
        super(messagesService, folderId);
    }


    @Override
    public boolean isNew(long uid) {
        // A UID counts as new when the service has no message with it in this folder; a UID stored
        // in another folder does not count.
        return !messagesService.isMessageExist(folderId, uid);
    }


    @Override
    public void preprocessMessages(Message[] messages, IMAPFolder imapFolder) throws MessagingException {
        //do nothing
    }

    @Override
    public void postprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException {
        //do nothing
    }

    @Override
    public void updateMessage(long uid, boolean isRead, boolean isStarred) {
        messagesService.updateMessageAttributes(folderId, uid, isRead, isStarred);
    }

    @Override
    public MailBoxMessage createMessage(MailBoxMessage message, Headers messageHeaders, ThreadMessageReferenceInfo refInfo) {
        // Returns the instance the service saved; search subclasses read getId() from it.
        return messagesService.saveReceivedMessage(message, messageHeaders, refInfo);
    }

    @Override
    public void setMessageData(long uid, MailMessageContentData messageData) {
        messagesService.setMessageContent(folderId, uid, messageData);
    }

    @Override
    public Collection<MailBoxMessage> getNotLoadedMessages() {
        return messagesService.getNotLoadedMessages(folderId);
    }


}
