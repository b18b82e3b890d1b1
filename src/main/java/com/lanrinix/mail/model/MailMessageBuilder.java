/*
 * Builds a MailMessage by filling in defaults at construction and letting the with-methods
 * overwrite fields or append to the recipient and attachment lists. build returns the same
 * instance every time, so with-calls made after build still change that message. Subclasses can
 * override createMailMessageInstance and initDefaults to produce and prepare another message type.
 */
package com.lanrinix.mail.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class MailMessageBuilder {

	private static final int DEFAULT_LISTS_CAPACITY = 5;
	/**
	 * Placeholder id that the message keeps until withId sets another.
	 */
	private static final long DEFAULT_ID = -100;
	private final MailMessage message = createMailMessageInstance();

	public MailMessageBuilder() {
		initDefaults(message);
	}

	protected void initDefaults(MailMessage message) {
		message.setId(DEFAULT_ID);
		message.setAttachments(new ArrayList<MailAttachment>(
				DEFAULT_LISTS_CAPACITY));
		message.setRecipients(new ArrayList<MailRecipient>(
				DEFAULT_LISTS_CAPACITY));
		// The timestamp defaults to when the builder is created, not when build is called.
		message.setTimestamp(new Date());
		message.setMimeType(MimeType.TEXT_PLAIN);
		// Subject and body start as empty strings rather than null.
		message.setSubject("");
		message.setBody("");
	}

	protected MailMessage getMessage() {
		return message;
	}

	protected MailMessage createMailMessageInstance() {
		return new MailMessage();
	}

	public MailMessage build() {
		return message;
	}

	public void withBody(String body) {
		message.setBody(body);
	}

	public void withFrom(MailContact from) {
		message.setFrom(from);
	}

	public void withRecipients(MailRecipient... recepients) {
		// Wraps the array with Arrays.asList and delegates to the collection form.
		withRecipients(Arrays.asList(recepients));
	}

	public void withRecipients(Collection<MailRecipient> recipients) {
		// Appends to the list created in initDefaults, so repeated calls add up and duplicates are
		// kept.
		message.getRecipients().addAll(recipients);
	}

	public void withTimeStamp(Date timestamp) {
		message.setTimestamp(timestamp);
	}

	public void withAttachments(MailAttachment... attachments) {
		withAttachments(Arrays.asList(attachments));
	}

	public void withAttachments(Collection<MailAttachment> attachments) {
		message.getAttachments().addAll(attachments);
	}

	public void withMimeType(MimeType mimeType) {
		message.setMimeType(mimeType);
	}

	public void withSubject(String subject) {
		message.setSubject(subject);
	}

	public void withId(long id) {
		message.setId(id);
	}
}
