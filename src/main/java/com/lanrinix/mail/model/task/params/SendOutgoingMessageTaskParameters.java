/*
 * Serializable task parameters naming the outgoing message and its outbox folder by ID. The
 * two-argument constructor takes the message ID first, the reverse of the field order; the
 * no-argument one leaves both IDs at 0.
 */
package com.lanrinix.mail.model.task.params;

public class SendOutgoingMessageTaskParameters implements BackgroundTaskParameters {

	private static final long serialVersionUID = -5646580808439271118L;
	
	private long outboxFolderId;
	private long outgoingMessageId;
	
	public SendOutgoingMessageTaskParameters() {
		super();
	}

	public SendOutgoingMessageTaskParameters(long outgoingMessageId, long outboxFolderId) {
		super();
		this.outboxFolderId = outboxFolderId;
		this.outgoingMessageId = outgoingMessageId;
	}

	public long getOutboxFolderId() {
		return outboxFolderId;
	}

	public long getOutgoingMessageId() {
		return outgoingMessageId;
	}
}
