package com.lanrinix.mail.service;

public interface UpdateMailMessageHandler extends MailProcessingHandler {

    /**
     * The flags are the updated message's read and starred state.
     */
    public void onMessageUpdated(long mailMessageId, boolean isRead, boolean isStarred);

}
