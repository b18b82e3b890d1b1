/*
 * Builds one instance of each mail DAO and gives all of them except DeviceContactsDao this
 * provider as their DbProvider, so they share the single database it holds. That database opens
 * lazily on the first getDb call or explicitly through open. close releases the database and the
 * helper, and after that the next getDb asks the helper for a writable database again. The getters
 * always return the instances created in the constructor.
 */
package com.lanrinix.mail.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrinix.mail.db.dao.BackgroundTasksDefinitionDAO;
import com.lanrinix.mail.db.dao.DeviceContactsDao;
import com.lanrinix.mail.db.dao.MailAccountAttributesDAO;
import com.lanrinix.mail.db.dao.MailAccountsDAO;
import com.lanrinix.mail.db.dao.MailAttachmentDAO;
import com.lanrinix.mail.db.dao.MailContactsDAO;
import com.lanrinix.mail.db.dao.MailFoldersDAO;
import com.lanrinix.mail.db.dao.MailHeadersDao;
import com.lanrinix.mail.db.dao.MailMessagesDAO;
import com.lanrinix.mail.db.dao.MailThreadReferencesDAO;
import com.lanrinix.mail.db.dao.MailThreadsDAO;

/**
 * Holds instances of DAO objects for this application and manages the lifecycle of the shared
 * database (opening, closing).
 */
public class DaoProvider implements DbProvider{

	private final MailContactsDAO contactsDao;
	private final MailAccountAttributesDAO accAttributesDao;
	private final MailAccountsDAO accountDao;
	private final MailAttachmentDAO attachmentDao;
	private final MailFoldersDAO foldersDao;
	private final MailThreadsDAO threadsDao;
	private final MailHeadersDao headersDao;
	private final MailMessagesDAO messagesDao;
	private final MailThreadReferencesDAO referencesDao;
	private final BackgroundTasksDefinitionDAO backgroundTasksDao;
	private final DeviceContactsDao deviceContactsDao;

	private final SQLiteOpenHelper dbHelper;
	/**
	 * Null until open or getDb runs, and null again after close; getDb treats null as the signal
	 * to open.
	 */
	private SQLiteDatabase db;



	/**
	 * Order matters: contactsDao comes before accountDao and messagesDao, and threadsDao before
	 * messagesDao, because those constructors take the earlier final fields, which cannot be read
	 * before they are assigned.
	 */
	public DaoProvider( SQLiteOpenHelper dbHelper, Context appContext ) {
		this.dbHelper = dbHelper;

		this.contactsDao = new MailContactsDAO(this);
		this.accAttributesDao = new MailAccountAttributesDAO(this);
		this.accountDao = new MailAccountsDAO(this, this.contactsDao);
		this.attachmentDao = new MailAttachmentDAO(this);
		this.foldersDao = new MailFoldersDAO(this);
		this.threadsDao = new MailThreadsDAO(this);
		this.headersDao = new MailHeadersDao(this);
		this.messagesDao = new MailMessagesDAO(this, this.threadsDao, this.contactsDao);
		this.referencesDao = new MailThreadReferencesDAO(this);
		this.backgroundTasksDao = new BackgroundTasksDefinitionDAO(this);
		// Takes the application context rather than this provider.
		this.deviceContactsDao = new DeviceContactsDao(appContext);
	}


	/**
	 * @return the accountDao
	 */
	public MailAccountsDAO getMailAccountDao() {
		return accountDao;
	}


	/**
	 * @return the accAttributesDao
	 */
	public MailAccountAttributesDAO getAccountAttributesDao() {
		return accAttributesDao;
	}


	/**
	 * @return the attachmentDao
	 */
	public MailAttachmentDAO getAttachmentDao() {
		return attachmentDao;
	}


	/**
	 * @return the foldersDao
	 */
	public MailFoldersDAO getFoldersDao() {
		return foldersDao;
	}


	/**
	 * @return the threadsDao
	 */
	public MailThreadsDAO getThreadsDao() {
		return threadsDao;
	}


	/**
	 * @return the messagesDao
	 */
	public MailMessagesDAO getMessagesDao() {
		return messagesDao;
	}


	/**
	 * @return the contactsDao
	 */
	public MailContactsDAO getContactsDao() {
		return contactsDao;
	}


	/**
	 * @return the headersDao
	 */
	public MailHeadersDao getHeadersDao() {
		return headersDao;
	}


	/**
	 * @return the referencesDao
	 */
	public MailThreadReferencesDAO getReferencesDao() {
		return referencesDao;
	}


	/**
	 * @return the deviceContactsDao
	 */
	public DeviceContactsDao getDeviceContactsDao() {
		return deviceContactsDao;
	}

	/**
	 * @return the backgroundTasksDao
	 */
	public BackgroundTasksDefinitionDAO getBackgroundTasksDao() {
		return backgroundTasksDao;
	}

	/**
	 * Closes underlying dbHelper and db objects.
	 */
	@Override
	public void close() {
		// The database closes before its helper; DbUtils.close skips nulls and logs failures
		// instead of throwing, so close also works if open never ran.
		DbUtils.close(this.db);
		DbUtils.close(this.dbHelper);

		this.db = null;
	}



	/**
	 * Opens a writable database through the underlying dbHelper.
	 *
	 * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
	 */
	@Override
	public void open () {
		this.db = dbHelper.getWritableDatabase();
	}

	/**
	 * Example: after close nulls db, a later getDb calls open once and returns the new database;
	 * further calls return that same reference until close runs again.
	 */
	@Override
	public SQLiteDatabase getDb() {

		if ( this.db == null ) {
			open();
		}

		return this.db;
	}


}
