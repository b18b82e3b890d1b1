/*
 * Common data of a mail message: sender, recipients, attachments, subject, preview body, MIME type
 * and timestamp. Both collections start empty rather than null, so callers can add to them without
 * a check.
 */
package com.lanrinix.mail.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A mail message. The body is the list preview; the full body is stored apart.
 */
public class MailMessage extends MailClientEntity {

	private MailContact from;
	/**
	 * getRecipients returns this list itself, so changes made through it change the message.
	 */
	private List<MailRecipient> recipients = new ArrayList<>();
	/**
	 * The setter can replace this with any collection, including null, so the empty default holds
	 * only until then.
	 */
	private Collection<MailAttachment> attachments = new ArrayList<>();
	private String subject;
	private String body;
	private MimeType mimeType;
	/**
	 * Stays null until set; isOlderThanMessage in MailBoxMessage needs it set on both messages.
	 */
	private Date timestamp;

	public MailContact getFrom() {
		return from;
	}

	public void setFrom(MailContact from) {
		this.from = from;
	}

	public List<MailRecipient> getRecipients() {
		return recipients;
	}

	public void setRecipients(List<MailRecipient> recipients) {
		this.recipients = recipients;
	}

	public Collection<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Collection<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public void setMimeType(MimeType mimeType) {
		this.mimeType = mimeType;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
