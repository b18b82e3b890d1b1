/*
 * Turns a stored MailBoxMessage into an OutgoingMailMessage. The constructor fixes the headers,
 * source message and send type, and convert copies the original message's fields onto a new
 * outgoing message together with those three values. Each call to convert returns a new object.
 */
package com.lanrinix.mail.model;

public class MailBox2OutgoingMessageConverter {

	private final MailBoxMessage originalMessage;
	private final Headers headers;
	private final MailBoxMessage sourceMessage;
	private final OutgoingMailMessage.SendType sendType;

	public MailBox2OutgoingMessageConverter(
			final MailBoxMessage originalMessage, final Headers headers,
			MailBoxMessage sourceMessage, OutgoingMailMessage.SendType sendType) {
		this.originalMessage = originalMessage;
		this.headers = headers;
		this.sourceMessage = sourceMessage;
		// With no source message the send type is forced to SEND_ONLY whatever was passed, so a
		// null source with REPLY still gives SEND_ONLY.
		this.sendType = this.sourceMessage == null ? OutgoingMailMessage.SendType.SEND_ONLY : sendType;
	}

	/**
	 * originalMessage must not be null, since its getters are called here; headers are set exactly
	 * as given, even when null.
	 */
	public OutgoingMailMessage convert() {
		final OutgoingMailMessage outgoingMessage = new OutgoingMailMessage();
		outgoingMessage.setSendType(sendType);
		outgoingMessage.setHeaders(headers);
		outgoingMessage.setSourceMessage(sourceMessage);
		outgoingMessage.setId(originalMessage.getId());
		outgoingMessage.setBody(originalMessage.getBody());
		outgoingMessage.setFrom(originalMessage.getFrom());
		outgoingMessage.setMimeType(originalMessage.getMimeType());
		outgoingMessage.setRecipients(originalMessage.getRecipients());
		outgoingMessage.setSubject(originalMessage.getSubject());
		outgoingMessage.setTimestamp(originalMessage.getTimestamp());
		outgoingMessage.setAttachments(originalMessage.getAttachments());
		outgoingMessage.setRead(originalMessage.isRead());
		outgoingMessage.setStarred(originalMessage.isStarred());
		outgoingMessage.setUid(originalMessage.getUid());
		outgoingMessage.setFolderId(originalMessage.getFolderId());
		outgoingMessage.setMailThread(originalMessage.getMailThread());
		return outgoingMessage;
	}

}
