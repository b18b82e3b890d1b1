/*
 * Uploads a locally stored draft to its server folder as a background task run with a
 * MailReceiver. Only the draft id is kept, and the draft is looked up again when the task runs, so
 * a draft deleted in the meantime is skipped with a log entry. The callback receives the outcome
 * of the add.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.background.service.MailReceiverTask;
import com.lanrinix.mail.service.receiver.MailReceiver;

import java.text.MessageFormat;
import java.util.Collections;

public class SaveAsDraftTask extends MailReceiverTask
{
	private final long draftId;
	private final MailMessagesService messagesService;

	private final static String TAG = SaveAsDraftTask.class.getSimpleName();

	public SaveAsDraftTask(int priority, AddMessageToFolderCallback callback, MailFolder folder,
			long draftId, MailMessagesService messagesService)
	{
		super(priority, callback, folder);
		this.draftId = draftId;
		this.messagesService = messagesService;
	}

	@Override
	protected void performTask(MailReceiver receiver) throws Throwable
	{
		MailBoxMessage draftSource = messagesService.find(draftId);
		if (draftSource == null)
		{
			Log.i(TAG, "Draft is deleted.Ignorig adding of it ro server");
		}
		else
		{
			OutgoingMailMessage draftMessage = messagesService.loadOutgoingMessage(draftSource);
			// Only a negative uid means the draft has no server copy yet. Zero or a positive uid
			// skips the upload, so a draft that got a uid before the task ran is not added twice.
			if (draftMessage.getUid() < 0L)
			{
				receiver.addMessagesToFolder(folder, Collections.singleton(draftMessage), getCallback());
			}
			else
			{
				Log.i(TAG, MessageFormat.format("Ignoring adding of message to folder as it" +
						" is already added with uid = {0}", draftMessage.getUid()));
			}
		}

	}

	@Override
	protected AddMessageToFolderCallback getCallback()
	{
		return (AddMessageToFolderCallback) super.getCallback();
	}

}
