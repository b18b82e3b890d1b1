/*
 * Carries what a delete-messages background task needs: the folder's database ID and path, the
 * message UIDs, and the isToArchive flag. The four-argument constructor keeps the UID array
 * reference as passed, without copying it. The no-argument constructor leaves the array and path
 * null and the flag false.
 */
package com.lanrinix.mail.model.task.params;

/**
 * Task to delete Messages (with given UIDs) from given folder.
 * 
 */
public class DeleteMessageTaskParameters implements BackgroundTaskParameters {

	private static final long serialVersionUID = 5825493515602486149L;

	private long folderId;
	private long[] messageUids;
	private String folderPath;
	private boolean isToArchive;

	public DeleteMessageTaskParameters() {
	}

	public DeleteMessageTaskParameters(long folderId, String folderPath, long[] messageUids, boolean isToArchive) {
		this.folderId = folderId;
		this.messageUids = messageUids;
		this.folderPath = folderPath;
		this.isToArchive = isToArchive;
	}

	public long getFolderId() {
		return folderId;
	}

	public long[] getMessageUids() {
		return messageUids;
	}
	
	public String getFolderPath() {
		return folderPath;
	}

	public boolean isToArchive() {
		return isToArchive;
	}
}
