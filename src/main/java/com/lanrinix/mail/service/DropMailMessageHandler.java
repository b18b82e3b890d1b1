package com.lanrinix.mail.service;

/**
 * Adds a message-dropped callback to the general processing callbacks.
 */
public interface DropMailMessageHandler extends MailProcessingHandler {

	/**
	 * Callback method invoked when a message was dropped
	 *
	 * @param uid message id
	 */
    void onMessageDropped(long uid);

}
