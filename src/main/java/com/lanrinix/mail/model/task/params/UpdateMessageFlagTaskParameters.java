package com.lanrinix.mail.model.task.params;

import com.lanrinix.mail.transport.receiver.MailMessageFlag;

import java.util.Arrays;

/**
 * Object to store background task definition for updating message flag.<br/>
 * NB: it is designed to update flags for messages from one folder and one account, as all
 * the messages thus be from same folder and same account.
 * 
 */
public class UpdateMessageFlagTaskParameters implements BackgroundTaskParameters {

	private static final long serialVersionUID = -2413974207874304071L;

	/**
	 * All IDs must come from the single folder in folderId; one task cannot span folders.
	 */
	private long[] messageIds;

	private MailMessageFlag flag;

	private boolean newValue;

	private long folderId;
	
	public UpdateMessageFlagTaskParameters() {

	}
	
	public UpdateMessageFlagTaskParameters(long folderId, long[] messageIds,
			MailMessageFlag flag, boolean newValue) {
		super();
		// The array reference is kept as given, so later edits by the caller change this task.
		this.messageIds = messageIds;
		this.flag = flag;
		this.newValue = newValue;
		this.folderId = folderId;
	}

	public long[] getMessageIds() {
		return messageIds;
	}

	public MailMessageFlag getFlag() {
		return flag;
	}

	public boolean getNewValue() {
		return newValue;
	}

	public long getFolderId() {
		return folderId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// The label text differs from the class name, so search logs for this label.
		builder.append("MailMessageUpdateFlagTaskParameters [messageIds=").append(
				Arrays.toString(messageIds)).append(", flag=")
				.append(flag).append(", newValue=").append(newValue).append(", folderId=").append(folderId)
				.append("]");
		return builder.toString();
	}

}
