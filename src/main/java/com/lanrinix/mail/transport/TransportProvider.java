package com.lanrinix.mail.transport;

import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.transport.receiver.ImapMailReceiverTransport;
import com.lanrinix.mail.transport.receiver.ReceiverTransport;
import com.lanrinix.mail.transport.sender.SenderTransport;
import com.lanrinix.mail.transport.sender.SmtpMailSenderTransport;

/**
 * Provides transports for various tasks of mail operations
 * 
 */
public class TransportProvider {

	/**
	 * Shared by every transport this provider creates.
	 */
	private final MailClientFilesManager filesManager;
	
	public TransportProvider(MailClientFilesManager filesManager) {
		this.filesManager = filesManager;
	}
	
    /**
     * Returns transport for sending messages
     * 
     * @param accountAttributes account attributes (server address, password, etc)
     * @return transport object
     */
	public SenderTransport getSenderTransport(Options accountAttributes) {
		// Each call builds a new SMTP transport. Only the files manager is shared between calls.
		return new SmtpMailSenderTransport(accountAttributes, filesManager);
	}
	
    /**
     * Returns transport for receiving messages
     * 
     * @param accountAttributes account attributes (server address, password, etc)
     * @return transport object
     */
	public ReceiverTransport getReceiverTransport(Options accountAttributes) {
		// Each call also builds a new IMAP transport with the same files manager.
		return new ImapMailReceiverTransport(accountAttributes, filesManager);
	}
	
}
