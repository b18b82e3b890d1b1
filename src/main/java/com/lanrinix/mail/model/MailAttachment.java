/*
 * Plain data holder for one attachment, with its name, file name, stored location, content type,
 * size, inline flag and the message it belongs to.
 */
package com.lanrinix.mail.model;

import android.net.Uri;

/**
 * A message attachment. For inline parts the name is the Content-ID; uri is null until the file
 * is loaded.
 */
public class MailAttachment extends MailClientEntity {

	private String name;
	private String fileName;
	private Uri uri;
	private String contentType;
	/**
	 * Kept as an int, so sizes above Integer.MAX_VALUE cannot be held.
	 */
	private int size;
	private boolean isInline;
	/**
	 * Stays -1 until the attachment is tied to a message, the same marker MailClientEntity uses
	 * for an id that is not set.
	 */
	private long messageId = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isInline() {
		return isInline;
	}

	public void setInline(boolean isInline) {
		this.isInline = isInline;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

}
