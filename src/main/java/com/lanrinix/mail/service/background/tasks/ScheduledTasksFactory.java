/*
 * Turns the persisted background task definitions into runnable, prioritised mail server tasks.
 * createTasks reads every stored definition and dispatches each one on its type to a builder. The
 * builder looks up the folders and messages it needs through the ServiceProvider and wires a
 * callback that holds the definition and the services. A builder returns null when its target is
 * gone or no longer applies. createTasks then drops that definition for good, so it is never
 * retried. Every created task gets the priority passed in.
 */
package com.lanrinix.mail.service.background.tasks;

import android.util.Log;

import com.lanrinix.mail.model.MailAccountAttributes;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.params.DeleteMessageTaskParameters;
import com.lanrinix.mail.model.task.params.SaveAsDraftTaskParameters;
import com.lanrinix.mail.model.task.params.SendOutgoingMessageTaskParameters;
import com.lanrinix.mail.model.task.params.UpdateMessageFlagTaskParameters;
import com.lanrinix.mail.service.BackgroundTasksService;
import com.lanrinix.mail.service.MailFoldersService;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.ServiceProvider;
import com.lanrinix.mail.service.background.service.BackgroundMailService;
import com.lanrinix.mail.service.background.service.MailServerPrioritisedTask;
import com.lanrinix.mail.transport.receiver.IgnoreMailProcessingCallback;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ScheduledTasksFactory
{

	private static final String TAG = ScheduledTasksFactory.class.getSimpleName();

	private final static String INFO_UNABLE_TO_LOCATE_FOLDER =
			"Unable to locate folder with id = {0}. Excluding from processing";

	/**
	 * Handed to the flag and delete callbacks, and called directly by the send task to deliver
	 * outbox messages.
	 */
	final BackgroundMailService backgroundService;

	public ScheduledTasksFactory(BackgroundMailService backgroundService)
	{
		this.backgroundService = backgroundService;
	}

	/**
	 * Builds one task per stored definition, in the order findAll returns them. Definitions that
	 * yield null are dropped from storage right here. An unsupported type throws from createTask
	 * and ends the loop, so later definitions are neither built nor dropped, and the exception
	 * reaches the caller.
	 */
	public Collection<MailServerPrioritisedTask> createTasks(int priority)
	{
		BackgroundTasksService backgroundTasksService = ServiceProvider.getInstance()
				.getBackgroundTasksService();
		List<BackgroundTaskDefinition> allTaskDefs = backgroundTasksService.findAll();
		Collection<MailServerPrioritisedTask> allTasks = new ArrayList<MailServerPrioritisedTask>(allTaskDefs
				.size());

		for (BackgroundTaskDefinition taskDefinition : allTaskDefs)
		{
			MailServerPrioritisedTask createdTask = createTask(priority, taskDefinition);

			if (createdTask != null)
			{
				allTasks.add(createdTask);
			}
			else
			{
				backgroundTasksService.drop(taskDefinition);
			}
		}

		return allTasks;
	}

	/**
	 * Each builder casts getParameters() to the parameter class for its type, so a definition
	 * whose parameters do not match that type fails with a ClassCastException.
	 */
	private MailServerPrioritisedTask createTask(int priority, BackgroundTaskDefinition taskDefinition)
	{
		MailServerPrioritisedTask task;

		switch (taskDefinition.getType())
		{

			case UPDATE_MESSAGES_FLAG:
				task = createUpdateFlagsTask(priority, taskDefinition);
				break;

			case DELETE_MESSAGES_FROM_FOLDER:
				task = createDeleteMessagesTask(priority, taskDefinition);
				break;

			case SAVE_MESSAGE_AS_DRAFT:
				task = createSaveAsDraftTask(priority, taskDefinition);
				break;

			case SEND_MESSAGE_FROM_OUTBOX:
				task = createSendMessageTask(priority, taskDefinition);
				break;


			// Unknown types throw instead of returning null, so createTasks never drops them.
			default:
				throw new IllegalArgumentException(MessageFormat.format("" +
						"Cannot construct Task by definition. Unsupported task type. {0}",
						taskDefinition.toString()));
		}
		return task;
	}

	/**
	 * Resolves the target folder by id, and a missing folder yields null. The callback gets the
	 * list of folders to receive again once the flag update succeeds.
	 */
	private MailServerPrioritisedTask createUpdateFlagsTask(int priority, BackgroundTaskDefinition taskDefinition)
	{
		UpdateMessageFlagTaskParameters parameters = (UpdateMessageFlagTaskParameters) taskDefinition
				.getParameters();
		ServiceProvider serviceProvider = ServiceProvider.getInstance();
		MailFoldersService foldersService = serviceProvider.getMailFoldersService();
		MailMessagesService mailMessagesService = serviceProvider.getMailMessagesService();
		MailFolder targetFolder = foldersService.find(parameters.getFolderId());
		final UpdateMailMessagesFlagsTask task;

		if (targetFolder == null)
		{
			Log.i(TAG, MessageFormat.format(INFO_UNABLE_TO_LOCATE_FOLDER, parameters.getFolderId()));
			task = null;
		}
		else
		{
			Collection<MailFolder> foldersToRefreshAfterUpdate = new LinkedList<MailFolder>();
			// Example: unstarring from the STARRED folder of an account refreshes that account's
			// STARRED, INBOX, SENT and DRAFT folders. Starring from INBOX refreshes only STARRED.
			// Other flags refresh nothing.
			if (MailMessageFlag.STARRED == parameters.getFlag())
			{
				foldersToRefreshAfterUpdate.add(foldersService.getFolderByKind(MailFolder.Kind.STARRED,
						targetFolder.getAccountId()));
				if (targetFolder.getKind() == MailFolder.Kind.STARRED)
				{
					for (MailFolder accountFolder : foldersService.getAccountFolders(targetFolder
							.getAccountId()))
					{
						// There is no default case, so any other folder kind matches nothing and
						// is left out.
						switch (accountFolder.getKind())
						{
							case INBOX:
							case SENT:
							case DRAFT:
								foldersToRefreshAfterUpdate.add(accountFolder);
						}
					}
				}
			}

			UpdateMailMessageFlagsCallback callback = new UpdateMailMessageFlagsCallback(serviceProvider
					.getBackgroundTasksService(), taskDefinition, mailMessagesService,
					foldersToRefreshAfterUpdate, backgroundService);
			task = new UpdateMailMessagesFlagsTask(priority, targetFolder, parameters, callback,
					mailMessagesService);
		}
		return task;
	}

	/**
	 * Builds the delete task only when the folder still exists and its storage path equals the one
	 * recorded when deletion was scheduled. Otherwise it returns null, so messages are never
	 * deleted from a folder that was remapped to another server path.
	 */
	private MailServerPrioritisedTask createDeleteMessagesTask(int priority, BackgroundTaskDefinition taskDefinition)
	{
		DeleteMessageTaskParameters parameters = (DeleteMessageTaskParameters) taskDefinition.getParameters();

		ServiceProvider serviceProvider = ServiceProvider.getInstance();
		MailFoldersService foldersService = serviceProvider.getMailFoldersService();
		MailFolder targetFolder = foldersService.find(parameters.getFolderId());
		final DeleteMailMessagesTask task;
		if (targetFolder == null)
		{
			Log.i(TAG, MessageFormat.format(INFO_UNABLE_TO_LOCATE_FOLDER, parameters.getFolderId()));
			task = null;
		}
		else
		{
			if (!targetFolder.getStorageFolderPath().equals(parameters.getFolderPath()))
			{
				Log.i(TAG, MessageFormat.format("Deletion target folder was remapped. Old mapping: {0}; New Mapping {1}. Ignoring deletion of messages", parameters.getFolderPath(), targetFolder.getStorageFolderPath()));
				task = null;
			}
			else
			{
				// The attribute is read as a string. Boolean.valueOf gives true only for "true" in
				// any letter case, so a missing attribute means no copy to trash.
				String isCopyToTrashPropertyValue = serviceProvider.getMailAccountsService().getAttribute(targetFolder.getAccountId(), MailAccountAttributes.COPY_TO_TRASH_ON_DELETE);
				// The trash folder goes to both the callback and the task. The callback also gets
				// whether the parameters ask for archiving.
				MailFolder trashFolder = foldersService.getFolderByKind(MailFolder.Kind.TRASH, targetFolder.getAccountId());

				DeleteMailMessagesCallback callback = new DeleteMailMessagesCallback(serviceProvider.getBackgroundTasksService(), taskDefinition,
						trashFolder, parameters.isToArchive(), serviceProvider
						.getMailMessagesService(), backgroundService);

				task = new DeleteMailMessagesTask(priority, callback, targetFolder, trashFolder, Boolean.valueOf(isCopyToTrashPropertyValue), parameters);
			}
		}
		return task;
	}

	/**
	 * Returns null, and so drops the definition, when the source message is gone or already has a
	 * positive server uid. Otherwise it uploads to the folder the message is stored in locally.
	 * Only the message id is passed on, so SaveAsDraftTask reloads the draft when it runs and sees
	 * its state at that moment.
	 */
	private SaveAsDraftTask createSaveAsDraftTask(int priority, BackgroundTaskDefinition taskDefinition)
	{
		SaveAsDraftTaskParameters parameters = (SaveAsDraftTaskParameters) taskDefinition.getParameters();

		ServiceProvider serviceProvider = ServiceProvider.getInstance();
		MailFoldersService foldersService = serviceProvider.getMailFoldersService();
		MailMessagesService messagesService = serviceProvider.getMailMessagesService();
		MailBoxMessage mailMessage = messagesService.find(parameters.getMailMessageId());
		SaveAsDraftTask task;
		if (mailMessage == null)
		{
			Log.i(TAG, MessageFormat.format("Unable to push draft to server as" +
					" source message (id ={0}) was already deleted. Ignoring.", parameters
					.getMailMessageId()));
			task = null;
		}
		else if (mailMessage.getUid() > 0)
		{
			Log.i(TAG, MessageFormat.format("Message (\"{0}\"; id = {1}; uid = {2}) is already present on server. Ignoring.",
					mailMessage.getSubject(), mailMessage.getId(), mailMessage.getUid()));
			task = null;
		}
		else
		{
			MailFolder draftsFolder = foldersService.find(mailMessage.getFolderId());
			AddMessageToFolderDbCallback callback = new AddMessageToFolderDbCallback(serviceProvider
					.getBackgroundTasksService(), taskDefinition, messagesService);
			task = new SaveAsDraftTask(priority, callback, draftsFolder, mailMessage.getId(), messagesService);
		}
		return task;

	}

	/**
	 * Wraps the send in an anonymous task. The definition is dropped only after sendMailMessage
	 * returns. If sendMailMessage throws, the drop is skipped and the definition stays stored.
	 */
	private MailServerPrioritisedTask createSendMessageTask(int priority, final BackgroundTaskDefinition taskDefinition)
	{
		final SendOutgoingMessageTaskParameters parameters = (SendOutgoingMessageTaskParameters) taskDefinition
				.getParameters();

		return new MailServerPrioritisedTask(priority, new IgnoreMailProcessingCallback())
		{
			@Override
			protected void performTask() throws Throwable
			{
				backgroundService.sendMailMessage(parameters.getOutgoingMessageId(), parameters.getOutboxFolderId());
				ServiceProvider.getInstance().getBackgroundTasksService().drop(taskDefinition);
			}
		};

	}


}
