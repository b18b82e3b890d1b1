/*
 * Describes a mail folder by its name, storage path, owning account and Kind. equals and hashCode
 * combine the superclass result with the account id and name and ignore the path and kind. Fixed
 * negative ids mark composite folders, which Kind.getCompositeFolderKind maps back to a folder
 * type.
 */
package com.lanrinix.mail.model;

/**
 * Represents an email folder.
 * 
 */
public class MailFolder extends MailClientEntity {
	
	/**
	 * Ids -5 through -10; getCompositeFolderKind compares against these fields.
	 */
	public static long COMPOSITE_INBOX_ID = -5;
	public static long COMPOSITE_STARRED_ID = -6;
	public static long COMPOSITE_DRAFTS_ID = -7;
	public static long COMPOSITE_SENT_ID = -8;
	public static long COMPOSITE_TRASH_ID = -9;
	public static long COMPOSITE_OUTBOX_ID = -10;

	/**
	 * Represents folder type.
	 * 
	 */
	public enum Kind {
		INBOX, 
		STARRED, 
		DRAFT, 
		SENT, 
		TRASH, 
		ARCHIVE, 
		JUNK,
		OUTBOX, 
		OTHER;

		/**
		 * Builds a new array on each call, so a caller may change it freely; ARCHIVE, JUNK, OUTBOX
		 * and OTHER are left out.
		 */
		public static Kind[] getAccountFoldersOrder() {
			return new Kind[] { INBOX, STARRED, DRAFT, SENT, TRASH };
		}
		
		/**
		 * Any id that is not one of the six composite ids gives OTHER; for example -7 gives DRAFT
		 * and -4 gives OTHER.
		 */
		public static Kind getCompositeFolderKind(long compositeFolderId) {
			Kind kind = OTHER;
	        if (compositeFolderId == COMPOSITE_DRAFTS_ID) {
	            kind = DRAFT;
	        } else if (compositeFolderId == COMPOSITE_INBOX_ID) {
	            kind = INBOX;
	        } else if (compositeFolderId == COMPOSITE_SENT_ID) {
	            kind = SENT;
	        } else if (compositeFolderId == COMPOSITE_STARRED_ID) {
	        	kind = STARRED;
	        } else if (compositeFolderId == COMPOSITE_TRASH_ID) {
	        	kind = TRASH;
	        } else if (compositeFolderId == COMPOSITE_OUTBOX_ID) {
	        	kind = OUTBOX;
	        }
	        return kind;
	    }
	}

	private String storageFolderPath;
	private String name;
	private long accountId;

	private Kind kind;

	public String getStorageFolderPath() {
		return storageFolderPath;
	}

	public void setStorageFolderPath(String storageFolderPath) {
		this.storageFolderPath = storageFolderPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public Kind getKind() {
		return kind;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	@Override
	public String toString() {
		// Returns the name alone, which may be null.
		return getName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folds the 64-bit account id into an int by XORing its high and low halves.
		result = prime * result + (int) (accountId ^ (accountId >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain MailFolder.
		if (getClass() != obj.getClass())
			return false;
		MailFolder other = (MailFolder) obj;
		if (accountId != other.accountId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
