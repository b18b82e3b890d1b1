package com.lanrinix.mail.service;

public interface UpdateMailMessageHandler extends MailProcessingHandler {

    /**
     * The flags tell whether the updated message has content and attachments.
     */
    public void onMessageUpdated(long mailMessageId, boolean hasMessageContent, boolean hasMessageAttachments);

}
