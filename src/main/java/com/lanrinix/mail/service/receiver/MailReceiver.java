/*
 * Runs each remote mailbox operation through the ReceiverTransport as its own session. Every
 * public method except cancel opens the transport, makes one or two transport calls, and closes it
 * in a finally block, so the connection is released even when a call throws. Results reach the
 * caller through the callbacks passed in, not through return values. Deletion can also copy
 * messages into a trash folder, using a callback built from MailMessagesService and the trash
 * folder id. cancel only forwards to the transport's cancel.
 */
package com.lanrinix.mail.service.receiver;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.background.service.MailReceiveDbCallback;
import com.lanrinix.mail.service.background.tasks.AddMessageToFolderCallback;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.receiver.MailMessageBatchProcessingCallback;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;
import com.lanrinix.mail.transport.receiver.MailMessagesReceiveCallback;
import com.lanrinix.mail.transport.receiver.ReceiverTransport;

import java.util.Collection;

/**
 * Provides services for receiving messages from remote mail server.
 *
 */
public class MailReceiver {

    private final ReceiverTransport receiverTransport;
    private final MailMessagesService messagesService;

    public MailReceiver(ReceiverTransport receiverTransport, MailMessagesService messagesService) {
        this.receiverTransport = receiverTransport;
        this.messagesService = messagesService;
    }

    /**
     * The transport takes startServerId, findNewer and limit in a different order than this method
     * does. Keep them matched when changing either signature.
     */
    public void receiveMessages(MailFolder folder, long startServerId, int limit, boolean findNewer,
            MailMessagesReceiveCallback callback) throws TransportException, AuthenticationException {
        // open sits outside the try block, so if opening fails, close is not called. The same
        // pattern repeats in every method below.
        receiverTransport.open();
        try {
            receiverTransport.receiveMessages(folder, callback, startServerId, findNewer, limit);
        } finally {
            receiverTransport.close();
        }
    }

    public void deleteMessages(MailFolder mailFolder, MailFolder trashFolder, long[] messagesUids, boolean isToArchive,
            MailMessageBatchProcessingCallback callback) throws TransportException, AuthenticationException {
        receiverTransport.open();
        try {
            // The copy to trash is skipped when archiving, when there is no trash folder, or when
            // the messages are already in trash, and then the messages are only flagged as
            // deleted. For example, deleting from Inbox with a trash folder copies and then flags,
            // while deleting from Trash itself only flags.
            if (!isToArchive && trashFolder != null && !mailFolder.equals(trashFolder)) {
                // The copy's callback gets the trash folder id, so the copies are recorded against
                // that folder. The copy is made before the originals are flagged as deleted.
                receiverTransport.copyToFolder(mailFolder, trashFolder, messagesUids,
                        new MailReceiveDbCallback(messagesService, trashFolder.getId()));
            }
            // The caller's callback is passed only to this flag update, so it reports on the
            // flagging and not on the copy to trash.
            receiverTransport.updateFlag(mailFolder, messagesUids, MailMessageFlag.DELETED, true, callback);
        } finally {
            receiverTransport.close();
        }
    }

    public void deleteMessageByGlobalId(String globalId, MailFolder fromFolder) throws TransportException, AuthenticationException {
        receiverTransport.open();
        try {
            receiverTransport.deleteMessageByGlobalId(globalId, fromFolder);
        } finally {
            receiverTransport.close();
        }
    }

    public void updateFlag(MailFolder mailFolder, long[] messagesUids, MailMessageFlag flag, boolean flagValue,
            MailMessageBatchProcessingCallback callback) throws TransportException, AuthenticationException {
        receiverTransport.open();
        try {
            receiverTransport.updateFlag(mailFolder, messagesUids, flag, flagValue, callback);
        } finally {
            receiverTransport.close();
        }
    }

    public void search(MailFolder mailFolder, MessageFilter filter, MailMessagesReceiveCallback callback) 
            throws TransportException, AuthenticationException {
        
        receiverTransport.open();
        try {
            receiverTransport.search(mailFolder, filter, callback);
        } finally {
            receiverTransport.close();
        }
    }

    public void addMessagesToFolder(MailFolder targetFolder, Collection<OutgoingMailMessage> messages,
            AddMessageToFolderCallback callback) throws TransportException, AuthenticationException {
        receiverTransport.open();
        try {
            receiverTransport.addMessagesToFolder(targetFolder, messages, callback);
        } finally {
            receiverTransport.close();
        }
    }

    public void loadMessageContent(MailFolder mailFolder, MailBoxMessage message, MailMessagesReceiveCallback callback)
            throws TransportException, AuthenticationException {
        receiverTransport.open();
        try {
            receiverTransport.loadMessageContent(mailFolder, message, callback);
        } finally {
            receiverTransport.close();
        }
    }

    /**
     * Unlike the other methods, this does not open the transport. The null check covers a
     * MailReceiver that was built with a null transport.
     */
    public void cancel() {
        if (receiverTransport != null) {
            receiverTransport.cancel();
        }
    }
}
