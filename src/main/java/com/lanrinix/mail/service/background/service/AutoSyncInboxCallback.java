/*
 * Wraps the parent's message creation and keeps a running total of the new messages that arrive
 * unread, to be read once the sync has finished.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.ServiceProvider;

/**
 * Inbox sync callback of the periodic update; counts the unread messages it creates for the
 * new mail notification.
 */
public class AutoSyncInboxCallback extends MailSyncDbCallback {
    private volatile int newUnreadMessagesCount;

    public AutoSyncInboxCallback(MailFolder folder) {
        // Needs ServiceProvider to be set up already; with no instance this call throws
        // NullPointerException.
        super(ServiceProvider.getInstance().getMailMessagesService(),
                ServiceProvider.getInstance().getMailThreadsService(), folder);
    }

    @Override
    public MailBoxMessage createMessage(MailBoxMessage messageData, Headers headers, ThreadMessageReferenceInfo parentRefInfo) {
        MailBoxMessage newMessage = super.createMessage(messageData, headers, parentRefInfo);
        // Null results and messages that are already read are not counted.
        if (newMessage != null && !newMessage.isRead()) {
            // volatile makes the latest count visible to the thread that reads it; the increment
            // itself is a separate read and write.
            newUnreadMessagesCount++;
        }
        return newMessage;
    }

    public int getNewUnreadMessagesCount() {
        return newUnreadMessagesCount;
    }
}
