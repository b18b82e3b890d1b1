/*
 * Extends MessagingTransport and Cancelable with folder-level operations on MailFolder and
 * MailBoxMessage. Every method declares TransportException, and five of them also declare
 * AuthenticationException. Content and search results go back through MailMessagesReceiveCallback,
 * the same callback type MailMessagesContentExtractor reports to.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.ContentLoader;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.background.tasks.AddMessageToFolderCallback;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.sender.MessagingTransport;

import java.util.Collection;

public interface ReceiverTransport extends MessagingTransport, Cancelable {

    Collection<MailFolder> fetchFolders() throws TransportException;

    void receiveMessages(MailFolder folder, MailMessagesReceiveCallback callback,
            long startServerId, boolean findNewer, final int limit)
            throws TransportException, AuthenticationException;

    void deleteMessageByGlobalId(String globalId, MailFolder folder) throws TransportException,
            AuthenticationException;

    void loadMessageContent(MailFolder folder, MailBoxMessage message,
            MailMessagesReceiveCallback receiverCallback) throws TransportException;

    /**
     * Also declares NotEnoughStorageSpaceException. ContentLoader is the type
     * MailContentExtractHandler creates as DefaultContentLoader.
     */
    Collection<MailAttachment> loadAttachments(MailFolder folder, MailBoxMessage message,
            ContentLoader contentLoader) throws TransportException, NotEnoughStorageSpaceException;

    /**
     * MailMessageFlag turns flag into the JavaMail SEEN, FLAGGED or DELETED flag. Progress for
     * each UID fits MailMessageBatchProcessingCallback.messageProcessed(long).
     */
    void updateFlag(MailFolder folder, long[] messagesUids, MailMessageFlag flag, boolean flagValue,
            MailMessageBatchProcessingCallback callback) throws TransportException;

    void addMessagesToFolder(MailFolder targetFolder, Collection<OutgoingMailMessage> restoredMessages,
            AddMessageToFolderCallback messagesProcessingCallback) throws TransportException, AuthenticationException;

    /**
     * MessageFilter is the type that SearchByFilterTermBuilder turns into a JavaMail SearchTerm.
     */
    void search(MailFolder selectedFolder, MessageFilter filter,  MailMessagesReceiveCallback receiverCallback)
            throws TransportException, AuthenticationException;

    void copyToFolder(MailFolder srcFolder, MailFolder targetFolder, long[] messagesUids, MailMessagesReceiveCallback receiverCallback) throws TransportException, AuthenticationException;

}
