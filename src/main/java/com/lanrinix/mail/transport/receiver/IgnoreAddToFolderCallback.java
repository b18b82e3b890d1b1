/*
 * AddMessageToFolderCallback whose added-message notice, like every inherited processing notice,
 * does nothing.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.service.background.tasks.AddMessageToFolderCallback;

public class IgnoreAddToFolderCallback extends IgnoreMailProcessingCallback implements AddMessageToFolderCallback {

	@Override
	public void messageAdded(long id, MailBoxMessage message) {
		// Do nothing
	}
}
