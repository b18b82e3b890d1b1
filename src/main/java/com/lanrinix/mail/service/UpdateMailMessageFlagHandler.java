/*
 * Callback for a change to one flag of a stored message, given the message id, the flag and its
 * new value.
 */
package com.lanrinix.mail.service;

import com.lanrinix.mail.transport.receiver.MailMessageFlag;

public interface UpdateMailMessageFlagHandler extends MailProcessingHandler {

    void onMessageFlagUpdated(long mailMessageId, final MailMessageFlag flag, final boolean flagValue);

}
