/*
 * Runs a batched flag change on a server folder for messages that are stored locally by id. Just
 * before calling the receiver, it turns those ids into server uids. Ids whose message has no
 * positive uid are reported to the callback so they are kept for a retry, and ids whose message no
 * longer exists are skipped. The receiver gets the flag, the new value and the same callback.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.params.UpdateMessageFlagTaskParameters;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.receiver.MailReceiver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

class UpdateMailMessagesFlagsTask extends AbstractBatchProcessingTask<UpdateMessageFlagTaskParameters>
{

	final private MailMessagesService messagesService;

	private final static String TAG = UpdateMailMessagesFlagsTask.class.getSimpleName();

	public UpdateMailMessagesFlagsTask(int priority, MailFolder folder, UpdateMessageFlagTaskParameters parameters,
	                                   UpdateMailMessageFlagsCallback callback,
	                                   MailMessagesService messagesService)
	{
		super(priority, callback, folder, parameters);
		this.messagesService = messagesService;
	}

	@Override
	protected void performTask(MailReceiver receiver) throws Throwable
	{
		receiver.updateFlag(folder, getMessageUids(parameters.getMessageIds()),
				parameters.getFlag(), parameters.getNewValue(), getCallback());
	}

	/**
	 * Keeps the order of messageIds for the uids it finds. If every id is missing or lacks a uid,
	 * updateFlag receives an empty array.
	 */
	private long[] getMessageUids(long[] messageIds)
	{
		Collection<Long> uids = new ArrayList<Long>(messageIds.length);
		for (long messageId : messageIds)
		{
			MailBoxMessage message = messagesService.find(messageId);
			if (message != null)
			{
				if (message.getUid() > 0L)
				{
					uids.add(message.getUid());
				}
				else
				{
					// The callback holds these ids and adds them to any retry parameters it
					// builds.
					getCallback().onMessageWithNoUid(messageId);
				}
			}
			else
			{
				// Deleted messages are dropped for good; they are neither updated nor retried.
				Log.i(TAG, MessageFormat.format("Unable to locate message with id = {0}. Excluding from processing", messageId));
			}
		}
		long[] uidsArr = new long[uids.size()];
		int i = 0;
		for (Long uid : uids)
		{
			uidsArr[i] = uid;
			i++;
		}
		return uidsArr;
	}

	@Override
	protected UpdateMailMessageFlagsCallback getCallback()
	{
		return (UpdateMailMessageFlagsCallback) super.getCallback();
	}
}
