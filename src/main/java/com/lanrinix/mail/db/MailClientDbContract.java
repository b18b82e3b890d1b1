/*
 * Holds the string names of the app's SQLite tables, columns, foreign keys and indexes, grouped
 * into one nested class per table so SQL code can refer to them by constant instead of by literal.
 * Each nested class extends BaseColumns, so every table also inherits the _ID and _COUNT names.
 * Several tables point at another table's row through an id column such as accountId, messageId or
 * threadId. Changing a value renames that identifier for all SQL built from it, so each value must
 * stay in step with the existing schema.
 */
package com.lanrinix.mail.db;

import android.provider.BaseColumns;

public class MailClientDbContract {


	/**
	 * Private so the contract class serves only as a namespace for the nested entries.
	 */
	private MailClientDbContract () {}

	/**
	 * Abstract nested classes cannot be instantiated; they only carry constants.
	 */
	public static abstract class MailContactEntry implements BaseColumns {
		public static final String TABLE_NAME = "contact";

		public static final String EMAIL = "email";
		public static final String PERSONAL = "personal";
		public static final String AVATAR = "avatar";

		/**
		 * SQLite keeps index names in one namespace for the whole database, so every IDX_ value in
		 * this file must differ from all the others, as they currently do.
		 */
		public static final String IDX_EMAIL = "idxContactEmail";
		public static final String IDX_PERSONAL_NAME = "idxContactPersonal";

	}

	public static abstract class MailAccountEntry implements BaseColumns {
		public static final String TABLE_NAME = "account";

		public static final String CONTACT_ID = "contactId";
		public static final String SIGNATURE = "signature";
		public static final String COLOR = "color";
		public static final String IS_DEFAULT = "isDefault";

		public static final String FK_ACCOUNT_TO_CONTACT_ID = "fkAccount2Contact";

	}


	public static abstract class AccountAttributeEntry implements BaseColumns {
		public static final String TABLE_NAME = "accountAttr";

		public static final String ACCOUNT_ID = "accountId";
		public static final String NAME = "name";
		public static final String VALUE = "value";

		public static final String FK_ATTR_TO_ACCOUNT_ID = "fkAttr2Account";

		public static final String IDX_NAME = "idxAttrName";

	}


	public static abstract class MailAttachmentEntry implements BaseColumns {
		public static final String TABLE_NAME = "attachment";

		public static final String MESSAGE_ID = "messageId";
		public static final String NAME = "name";
		public static final String CONTENT_TYPE = "contentType";
		public static final String SIZE = "size";
		public static final String IS_INLINE = "isInline";
		public static final String FILE_NAME = "fileName";
		public static final String URI = "uri";

		public static final String FK_ATTACHMENT_TO_MESSAGE = "fkAttachment2Message";

	}


	public static abstract class MailFolderEntry implements BaseColumns {
		public static final String TABLE_NAME = "folder";

		public static final String ACCOUNT_ID = "accountId";
		public static final String NAME = "name";
		public static final String KIND = "kind";
		public static final String STORAGE_FOLDER_PATH = "storageFolderPath";

		public static final String FK_FOLDER_TO_ACCOUNT_ID = "fkFolder2Account";

		public static final String IDX_NAME = "idxFolderName";

	}


	public static abstract class MailThreadEntry implements BaseColumns {
		public static final String TABLE_NAME = "thread";

		public static final String ACCOUNT_ID = "accountId";
		public static final String TOPIC = "topic";
		public static final String MESSAGE_COUNT = "msgCount";

		public static final String FK_THREAD_TO_ACCOUNT_ID = "fkThread2Account";

		public static final String IDX_TOPIC = "idxTopic";

	}


	public static abstract class MailMessageEntry implements BaseColumns {
		public static final String TABLE_NAME = "message";

		public static final String FOLDER_ID = "folderId";
		public static final String FK_MESSAGE_TO_FOLDER_ID = "fkMessage2Folder";

		/**
		 * Unlike FOLDER_ID, THREAD_ID has no FK_ constant in this class.
		 */
		public static final String THREAD_ID = "threadId";

		public static final String UID = "uid";
		public static final String TIMESTAMP = "timestamp";
		public static final String SIZE = "size";
		public static final String SUBJECT = "subject";
		public static final String STARRED = "starred";
		public static final String NUM_ATTACHMENTS = "numAttachments";
		public static final String BODY = "body";
		public static final String READ = "read";
		public static final String MIME_TYPE = "mimeType";

		public static final String IDX_SERVER_MESSAGE = "idxServerMessage";
		public static final String IDX_SUBJECT = "idxMessageSubject";

	}


	public static abstract class MailMessageHeaderEntry implements BaseColumns {
		public static final String TABLE_NAME = "messageHeader";

		/**
		 * Column names such as messageId, name, value and size repeat across tables. SQLite only
		 * needs them unique within one table, so queries that join these tables must qualify them
		 * with the table name.
		 */
		public static final String MESSAGE_ID = "messageId";
		public static final String NAME = "name";
		public static final String VALUE = "value";

		public static final String FK_HEADER_TO_MESSAGE_ID = "fkMsgHeader2Message";

		public static final String IDX_NAME = "idxMsgHeaderName";

	}


	/**
	 * Has no columns besides _ID and MESSAGE_ID.
	 */
	public static abstract class MailMessageSearchResultEntry implements BaseColumns {
		public static final String TABLE_NAME = "searchResult";

		public static final String MESSAGE_ID = "messageId";

		public static final String FK_SEARCH_RESULT_TO_MESSAGE_ID = "fkSearchResult2Message";

	}


	public static abstract class ThreadMessageReferenceEntry implements BaseColumns {
		public static final String TABLE_NAME = "threadReferences";

		public static final String THREAD_ID = "threadId";
		public static final String MESSAGE_GLOBAL_ID = "messageGlobalId";

		public static final String FK_REFERENCE_TO_THREAD_ID = "fkMsgRef2Thread";

		public static final String IDX_GLOBAL_ID = "idxMsgGlobalId";

	}

	/**
	 * The only entry that defines two FK_ constants.
	 */
	public static abstract class MailMessage2ContactEntry implements BaseColumns {
		public static final String TABLE_NAME = "message2contact";

		public static final String MESSAGE_ID = "messageId";
		public static final String CONTACT_ID = "contactId";
		public static final String RELATION_TYPE = "relType";

		public static final String FK_MESSAGE_ID = "fkRel2Message";
		public static final String FK_CONTACT_ID = "fkRel2Contact";

	}

	/**
	 * FK_MESSAGE_ID has the same constant name as in MailMessage2ContactEntry but a different
	 * value, so always qualify it by its class.
	 */
	public static abstract class MailBodyEntry implements BaseColumns {
		public static final String TABLE_NAME = "messageBody";

		public static final String MESSAGE_ID = "messageId";
		public static final String FULL_BODY = "fullBody";

		public static final String FK_MESSAGE_ID = "fkfullBody2Message";

	}

	/**
	 * The only entry with neither an FK_ nor an IDX_ constant.
	 */
	public static abstract class BackgroundTaskDefinitionEntry implements BaseColumns {

		public static final String TABLE_NAME = "backgroundTaskDef";

		public static final String TYPE = "type";
		public static final String PARAMETERS = "parameters";

	}


}
