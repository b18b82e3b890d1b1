package com.lanrinix.mail.service;

/**
 * Adds a message-created callback to the general processing callbacks.
 */
public interface CreateMailMessageHandler extends MailProcessingHandler {

    /**
     * Callback method for message was created
     *
     * @param messageId id of the created message
     */
    void onMessageCreated(long messageId);
}
