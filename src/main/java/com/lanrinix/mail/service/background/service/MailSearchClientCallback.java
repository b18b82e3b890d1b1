/*
 * Client callback for server searches that adds one notification per matched message:
 * MSG_OUT_MESSAGE_FOUND, carrying the local message id under ARG_MSG_ID, alongside the base error
 * and completion replies.
 */
package com.lanrinix.mail.service.background.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

/**
 * Search callback implementation (sends search results to client)
 */
public class MailSearchClientCallback extends MailProcessingClientCallback {

    public MailSearchClientCallback(Messenger replyMessenger) {
        super(replyMessenger);
    }

    public void onMessageFound(long messageID) {
        Message message = Message.obtain(null, BackgroundMailServiceContract.MSG_OUT_MESSAGE_FOUND);
        Bundle messageData = message.getData();
        messageData.putLong(BackgroundMailServiceContract.ARG_MSG_ID, messageID);
        sendMessage(message);
    }

}
