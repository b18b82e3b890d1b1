/*
 * Turns mail actions into stored background task definitions for later execution. Each schedule
 * method wraps its arguments in the matching parameters object and pairs it with a
 * BackgroundTaskType. It then passes the definition to the inherited persist, which calls
 * checkFields and writes the definition inside a database transaction. No task is carried out
 * here; only its definition is stored.
 */
package com.lanrinix.mail.service;

import com.lanrinix.mail.db.dao.BackgroundTasksDefinitionDAO;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailMessage;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.BackgroundTaskType;
import com.lanrinix.mail.model.task.params.DeleteMessageTaskParameters;
import com.lanrinix.mail.model.task.params.SaveAsDraftTaskParameters;
import com.lanrinix.mail.model.task.params.SendOutgoingMessageTaskParameters;
import com.lanrinix.mail.model.task.params.UpdateMessageFlagTaskParameters;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;

import java.text.MessageFormat;
import java.util.Collection;

public class BackgroundTasksService extends AbstractEntityService<BackgroundTaskDefinition> {

	/**
	 * MessageFormat puts the name of the missing field into the {0} placeholder.
	 */
	private static final String ERR_MISSING_FIELD_VALUE = "Task cannot be persisted. \"{0}\" field value is mandatory and is null in given object.";

	public BackgroundTasksService(BackgroundTasksDefinitionDAO tasksDao) {
		super(tasksDao);
	}

	/**
	 * Persists background task definition for scheduling message "flag update" action.
	 * 
	 * @param folderId
	 * @param messages
	 * @param flag
	 * @param newValue
	 */
	public void scheduleMailMessageFlagUpdate(long folderId, Collection<MailBoxMessage> messages,
			MailMessageFlag flag, boolean newValue) {

		// The flag update records each message's database ID through getIdsArray. The delete task,
		// by contrast, takes the UIDs from the caller. All messages are meant to come from the
		// single folderId.
		UpdateMessageFlagTaskParameters taskParameters = new UpdateMessageFlagTaskParameters(folderId, getIdsArray(messages),
				flag, newValue);

		BackgroundTaskDefinition backgroundTask = new BackgroundTaskDefinition();
		backgroundTask.setParameters(taskParameters);
		backgroundTask.setType(BackgroundTaskType.UPDATE_MESSAGES_FLAG);

		// scheduling task for execution
		persist(backgroundTask);
	}

	/**
	 * Persists background task definition for scheduling deletion of messages (with given UIDs) from folder.
	 * 
	 * @param folderId
	 *            folder where messages for deletion are stored
	 * @param uids
	 */
	public void scheduleMailMessagesDelete(long folderId, String folderPath, long[] uids, boolean isToArchive) {
		// The uids array reference is stored without copying, so the task holds the caller's
		// array.
		DeleteMessageTaskParameters taskParameters = new DeleteMessageTaskParameters(folderId, folderPath, uids, isToArchive);

		BackgroundTaskDefinition backgroundTask = new BackgroundTaskDefinition();
		backgroundTask.setParameters(taskParameters);
		backgroundTask.setType(BackgroundTaskType.DELETE_MESSAGES_FROM_FOLDER);

		// scheduling task for execution
		persist(backgroundTask);
	}
	
	/**
	 * Only the draft message's ID goes into the task; the message content itself is not part of
	 * the parameters.
	 */
	public void scheduleSaveAsDraft(long draftMessageId) {
        SaveAsDraftTaskParameters taskParameters = new SaveAsDraftTaskParameters(draftMessageId);

        BackgroundTaskDefinition backgroundTask = new BackgroundTaskDefinition();
        backgroundTask.setParameters(taskParameters);
        backgroundTask.setType(BackgroundTaskType.SAVE_MESSAGE_AS_DRAFT);

        // scheduling task for execution
        persist(backgroundTask);
	}
	
	/**
	 * Schedule sending of new message from outbox folder.
	 * 
	 * @param outgoingMessageId outgoing message ID to send
	 */
	public void scheduleSendMessage(long outgoingMessageId, long outboxFolderId) {
	    // The message ID comes first and the folder ID second, matching the parameters
	    // constructor's order.
	    SendOutgoingMessageTaskParameters taskParameters = new SendOutgoingMessageTaskParameters(outgoingMessageId, outboxFolderId);

        BackgroundTaskDefinition backgroundTask = new BackgroundTaskDefinition();
        backgroundTask.setParameters(taskParameters);
        backgroundTask.setType(BackgroundTaskType.SEND_MESSAGE_FROM_OUTBOX);

        // scheduling task for execution
        persist(backgroundTask);
	}
	
	/**
	 * Copies getId() of each message in the collection's iteration order. For example, messages
	 * with IDs 7, 9 and 12 give [7, 9, 12], and an empty collection gives an empty array.
	 */
	private long[] getIdsArray(Collection<? extends MailMessage> messages) {
		long[] ids = new long[messages.size()];
		int i = 0;
		for (MailMessage message : messages) {
			ids[i] = message.getId();
			i++;
		}
		return ids;
	}

	/**
	 * Runs in persist before any transaction starts, so a rejected definition never reaches the
	 * database. Both checks always run and the later one overwrites the name. So when parameters
	 * and type are both null, the message reports backgroundTaskType.
	 */
	@Override
	protected void checkFields(BackgroundTaskDefinition entity) throws IllegalArgumentException {
		String missingAttributeName = null;
		if (entity.getParameters() == null) {
			missingAttributeName = "parameters";
		}
		if (entity.getType() == null) {
			missingAttributeName = "backgroundTaskType";
		}

		if (missingAttributeName != null) {
			throw new IllegalArgumentException(MessageFormat.format(ERR_MISSING_FIELD_VALUE, missingAttributeName));
		}
	}

}
