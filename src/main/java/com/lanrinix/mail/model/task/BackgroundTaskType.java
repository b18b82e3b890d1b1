package com.lanrinix.mail.model.task;

/**
 * Types of background tasks
 * 
 */
public enum BackgroundTaskType {
	/**
	 * Each constant is paired with one parameters class by BackgroundTasksService.
	 */
	UPDATE_MESSAGES_FLAG, 
	DELETE_MESSAGES_FROM_FOLDER,
	SAVE_MESSAGE_AS_DRAFT,
	SEND_MESSAGE_FROM_OUTBOX
}
