/*
 * Adds to a message where it sits and how it is flagged: the folder, the server uid, the read and
 * starred flags, the thread, the count of attachments that are not inline and the size.
 */
package com.lanrinix.mail.model;

/**
 * A message stored in a folder. A uid of -1 means the server uid is not known.
 */
public class MailBoxMessage extends MailMessage {

	/**
	 * Stays -1 until a folder is set, like the id marker of MailClientEntity.
	 */
	private long folderId = -1;
	private long uid = -1;
	private boolean read;
	private boolean starred;
	private MailThread mailThread;
	private int notInlineAttachmentsCount;
	private long size;

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public MailThread getMailThread() {
		return mailThread;
	}

	public void setMailThread(MailThread mailThread) {
		this.mailThread = mailThread;
	}

	public int getNotInlineAttachmentsCount() {
		return notInlineAttachmentsCount;
	}

	public void setNotInlineAttachmentsCount(int notInlineAttachmentsCount) {
		this.notInlineAttachmentsCount = notInlineAttachmentsCount;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * True when this message's timestamp is before the other's.
	 */
	public boolean isOlderThanMessage(MailBoxMessage other) {
		// Both timestamps must be set, because a null one on either side throws
		// NullPointerException. Equal timestamps give false both ways.
		return getTimestamp().before(other.getTimestamp());
	}

}
