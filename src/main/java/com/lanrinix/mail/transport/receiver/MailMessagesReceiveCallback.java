/*
 * Receives the results of MailMessagesContentExtractor: setMessageData gets each parsed message's
 * content under its UID, and messageProcessError, inherited from MailProcessingCallback, gets
 * failures for each message.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailMessageContentData;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.sun.mail.imap.IMAPFolder;

import java.util.Collection;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface MailMessagesReceiveCallback extends MailProcessingCallback {

    void preprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException;

    Collection<MailBoxMessage> getNotLoadedMessages();

    /**
     * Takes the Headers and ThreadMessageReferenceInfo types that MailHeadersParser and
     * MailMessageReferencesParser produce.
     */
    MailBoxMessage createMessage(MailBoxMessage message, Headers headers, ThreadMessageReferenceInfo referenceInfo);

    void setMessageData(long messageId, MailMessageContentData mailMessageContentData);

    boolean isNew(long messageId);

    void postprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException;

    void updateMessage(long uid, boolean isSeen, boolean isStarred);

}
