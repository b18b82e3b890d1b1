/*
 * Extends MailBoxMessage with what sending needs: a SendType, a source message and extra Headers.
 * All three are plain fields set through setters and may be null.
 */
package com.lanrinix.mail.model;

public class OutgoingMailMessage extends MailBoxMessage {
	
	/**
	 * SEND_ONLY is the type the converter uses when there is no source message.
	 */
	public enum SendType {
		FORWARD,
		REPLY,  
		REPLY_TO_ALL, 
		SEND_ONLY
	}

	private SendType sendType;
	private MailBoxMessage sourceMessage;
	private Headers headers;

	public SendType getSendType() {
		return sendType;
	}

	public void setSendType(SendType sendType) {
		this.sendType = sendType;
	}

	public MailBoxMessage getSourceMessage() {
		return sourceMessage;
	}

	public void setSourceMessage(MailBoxMessage message) {
		this.sourceMessage = message;
	}

	public Headers getHeaders() {
		return headers;
	}

	public void setHeaders(Headers headers) {
		this.headers = headers;
	}

	
}
