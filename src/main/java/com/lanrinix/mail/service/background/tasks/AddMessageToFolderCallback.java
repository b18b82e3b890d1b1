package com.lanrinix.mail.service.background.tasks;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

/**
 * Receives each message added to a server folder together with its uid, so the message can be
 * stored locally.
 */
public interface AddMessageToFolderCallback extends MailProcessingCallback {
    /**
     * Called when new {@link com.lanrinix.mail.model.MailBoxMessage} message is added to server
     *
     * @param tempUid UID assigned to the added message
     * @param message Created message
     */
    void messageAdded(long tempUid, MailBoxMessage message);
}
