package com.lanrinix.mail.service.background.service;

import android.os.Messenger;

/**
 * Message send callback implementation (sends update notifications to client)
 */
public class MailSendClientCallback extends MailProcessingClientCallback {

    /**
     * Adds nothing. Send outcomes use the base reply codes.
     */
    public MailSendClientCallback(Messenger replyMessenger) {
        super(replyMessenger);
    }

}
