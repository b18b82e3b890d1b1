/*
 * Sending side of a transport: sendMessage delivers one outgoing message, reports errors and
 * completion to the callback and returns the sent message's ID.
 */
package com.lanrinix.mail.transport.sender;

import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.exception.MailMessagingException;
import com.lanrinix.mail.service.exception.SendMailException;
import com.lanrinix.mail.transport.receiver.MailProcessingCallback;

public interface SenderTransport extends MessagingTransport {
	String sendMessage(final OutgoingMailMessage mailMessage, MailProcessingCallback callback)
			throws SendMailException, MailMessagingException;
}
