/*
 * Callback for batched flag updates. On success it receives a chosen list of folders again, and
 * after a partial failure it rebuilds parameters for a retry. Stored task parameters hold local
 * message ids while the server reports uids, so the retry maps unprocessed uids back to ids
 * through the messages service. UpdateMailMessagesFlagsTask reports to this callback the messages
 * that had no uid when it ran, and those are carried into the retry as well.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;
import com.lanrinix.mail.model.task.params.UpdateMessageFlagTaskParameters;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.background.service.BackgroundMailService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class UpdateMailMessageFlagsCallback extends AbstractBatchProcessingCallback
{
	/**
	 * Local ids of messages skipped for lacking a server uid. The task fills it while collecting
	 * uids, and it is emptied each time retry parameters are built. It is a set, so an id reported
	 * twice is retried once.
	 */
	private final Collection<Long> noUidMessagesId = new HashSet<Long>();

	private final Collection<MailFolder> foldersToRefresh;

	private final BackgroundMailService receiveService;

	private final static String TAG = UpdateMailMessageFlagsCallback.class.getSimpleName();

	public UpdateMailMessageFlagsCallback(BackgroundTasksService backgroundTasksService,
	                                      BackgroundTaskDefinition taskDefinition,
	                                      MailMessagesService messagesService,
	                                      Collection<MailFolder> foldersToRefresh, BackgroundMailService receiveService)
	{
		super(backgroundTasksService, taskDefinition, messagesService);
		this.foldersToRefresh = foldersToRefresh;
		this.receiveService = receiveService;
	}

	@Override
	public void messagesProcessingSucceded()
	{
		super.messagesProcessingSucceded();

		// Runs after the base class finishes its success handling. Each folder is received in list
		// order.
		for (MailFolder folderToRefresh : foldersToRefresh)
		{
			receiveService.receiveMails(folderToRefresh);
		}

	}

	private UpdateMessageFlagTaskParameters getTaskParameters()
	{
		return (UpdateMessageFlagTaskParameters) getTaskDefinition().getParameters();
	}

	@Override
	public void messageProcessed(long uid)
	{
		super.messageProcessed(uid);
		UpdateMessageFlagTaskParameters params = getTaskParameters();
		Log.i(TAG, MessageFormat.format("Message (uid = {0}) flag {1} was set to {2}", uid, params
				.getFlag().name(), params.getNewValue()));
	}

	@Override
	protected long[] getUidsFromTaskParameters(BackgroundTaskParameters taskParameters)
	{
		return ((UpdateMessageFlagTaskParameters) taskParameters).getMessageIds();
	}

	/**
	 * Example: unprocessed uids {10, 11}, where 10 maps to id 7 and 11 maps to nothing, with
	 * no-uid ids {5}, give ids [7, 5]. With no resolvable uids and no no-uid ids it returns null.
	 */
	@Override
	protected BackgroundTaskParameters createParametersForReprocessing(Set<Long> unprocessedUids,
	                                                                   BackgroundTaskParameters parameters)
	{
		UpdateMessageFlagTaskParameters taskParameters = (UpdateMessageFlagTaskParameters) parameters;

		Collection<Long> messageIds = new ArrayList<Long>(unprocessedUids.size());
		long folderId = taskParameters.getFolderId();
		for (Long uid : unprocessedUids)
		{
			long messageId = messagesService.getMessageId(folderId, uid);
			// A non-positive id means the uid no longer maps to a local message in this folder, so
			// it is left out of the retry.
			if (messageId > 0L)
			{
				messageIds.add(messageId);
			}
			else
			{
				Log.i(TAG, MessageFormat.format("Unable to locate message with uid = {0}. Excluding from reprocessing", uid));
			}
		}
		// Sized for both lists, so the two loops fill it exactly.
		long[] idsArr = new long[messageIds.size() + noUidMessagesId.size()];
		int i = 0;
		for (Long messageId : messageIds)
		{
			idsArr[i] = messageId;
			i++;
		}

		for (Long id : noUidMessagesId)
		{
			idsArr[i] = id;
			i++;
		}
		// Cleared so these ids are not added again if retry parameters are built a second time.
		noUidMessagesId.clear();
		return idsArr.length == 0 ? null : new UpdateMessageFlagTaskParameters(taskParameters.getFolderId(), idsArr, taskParameters.getFlag(), taskParameters.getNewValue());
	}

	void onMessageWithNoUid(long messageId)
	{
		noUidMessagesId.add(messageId);
	}
}
