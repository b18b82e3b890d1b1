/*
 * Pairs an attachment with an int result code, normally one of the three constants below, as a
 * value fixed once in the constructor.
 */
package com.lanrinix.mail.model;

public class DownloadAttachmentTaskResult {

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int NO_MEMORY = 2;

	public final MailAttachment downloadedAttachment;
	public final int resultCode;

	public DownloadAttachmentTaskResult(MailAttachment attachment, int resultCode) {
		this.downloadedAttachment = attachment;
		this.resultCode = resultCode;
	}

}
