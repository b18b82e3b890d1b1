/*
 * Holds a message's body text, a separate incut text, its MIME type, two attachment counts and the
 * attachment collection, all set once in the constructor. The counts are stored as given and are
 * not derived from the collection. The collection is kept by reference, so changes the caller
 * makes to it show through getAttachments.
 */
package com.lanrinix.mail.model;

import java.util.Collection;

public class MailMessageContentData {

	private final String bodyText;
	private final String incutText;
	private final MimeType mimeType;
	private final int inlineAttachmentCount;
	private final int mailAttachmentCount;
	private final Collection<MailAttachment> attachments;

	public MailMessageContentData(String bodyText, String incutText,
			MimeType mimeType, int inlineAttachmentCount,
			int mailAttachmentCount, Collection<MailAttachment> attachments) {
		super();
		this.bodyText = bodyText;
		this.incutText = incutText;
		this.mimeType = mimeType;
		this.inlineAttachmentCount = inlineAttachmentCount;
		this.mailAttachmentCount = mailAttachmentCount;
		this.attachments = attachments;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getIncutText() {
		return incutText;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public int getInlineAttachmentCount() {
		return inlineAttachmentCount;
	}

	public int getMailAttachmentCount() {
		return mailAttachmentCount;
	}

	public Collection<MailAttachment> getAttachments() {
		return attachments;
	}

}
