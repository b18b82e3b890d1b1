/*
 * Defines and creates the SQLite schema of a mail client: contacts, accounts and their attributes,
 * folders, threads, messages with their bodies, headers, attachments, search hits and contact
 * links, thread references and background task definitions. SQLiteOpenHelper calls onCreate once
 * for a new file, which builds every table and then every index. onOpen runs on each open and
 * turns on foreign keys for writable connections, so the ON DELETE CASCADE chains work: deleting
 * an account removes its folders, then their messages, then each message's body, headers,
 * attachments, search rows and contact links.
 */
package com.lanrinix.mail.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Assists with managing the mail client database.
 * TODO write migration logic for DB version upgrade
 *
 */
public class MailClientDbHelper extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper, which places the database under the app's database
     * directory.
     */
    public static final String DATABASE_NAME = "MailClient.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: no stored version leads
     * to onCreate, a lower one to onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Rows here are shared by accounts (their own address) and messages (senders and recipients
     * via message2contact).
     */
    private static final String SQL_CREATE_CONTACTS =
            "CREATE TABLE IF NOT EXISTS contact (_id INTEGER PRIMARY KEY, avatar BLOB, " +
                    "email TEXT NOT NULL, personal TEXT" +
                    "  )";

    private static final String SQL_CREATE_CONTACT_EMAIL_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS idxContactEmail on contact (email COLLATE NOCASE ASC" +
                    " )";

    private static final String SQL_CREATE_CONTACT_PERSONAL_INDEX =
            "CREATE INDEX IF NOT EXISTS idxContactPersonal on contact (personal COLLATE NOCASE " +
                    " )";

    /**
     * The contact reference names no column, so it points at contact's primary key. It has no ON
     * DELETE action, so with foreign keys on, deleting a contact still used by an account fails.
     */
    private static final String SQL_CREATE_ACCOUNTS =
            "CREATE TABLE IF NOT EXISTS account (_id INTEGER PRIMARY KEY, color INTEGER NOT NULL, " +
                    "signature TEXT, isDefault BOOLEAN NOT NULL DEFAULT 0," +
                    "contactId INTEGER CONSTRAINT fkAccount2Contact " +
                    " REFERENCES contact )";

    private static final String SQL_CREATE_ACCOUNT_ATTRIBUTES =
            "CREATE TABLE IF NOT EXISTS accountAttr (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
                    "value TEXT, accountId INTEGER CONSTRAINT fkAttr2Account " +
                    " REFERENCES account(_id) ON DELETE CASCADE )";

    /**
     * Allows one value per attribute name per account, ignoring case: "Host" and "host" on account
     * 3 conflict, but the same name on account 4 does not.
     */
    private static final String SQL_CREATE_ACCOUNT_ATTRIBUTES_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS idxAttrName on accountAttr (accountId, name COLLATE NOCASE" +
                    " ASC )";

    /**
     * Cascades from account, so removing an account drops its folders and, through message,
     * everything under them.
     */
    private static final String SQL_CREATE_FOLDERS =
            "CREATE TABLE IF NOT EXISTS folder (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
                    "storageFolderPath TEXT, kind INTEGER NOT NULL, accountId INTEGER " +
                    "CONSTRAINT fkFolder2Account  REFERENCES account(_id) ON DELETE CASCADE )";

    private static final String SQL_CREATE_MAIL_FOLDERS_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS idxFolderName on folder (_id, name COLLATE NOCASE " +
                    "ASC )";

    private static final String SQL_CREATE_THREADS =
            "CREATE TABLE IF NOT EXISTS thread (_id INTEGER PRIMARY KEY, topic TEXT NOT NULL, " +
                    "msgCount INTEGER NOT NULL, accountId INTEGER CONSTRAINT " +
                    "fkThread2Account  REFERENCES account(_id) ON DELETE CASCADE )";

    private static final String SQL_CREATE_THREAD_TOPIC_INDEX =
            "CREATE INDEX IF NOT EXISTS idxTopic on thread (topic COLLATE NOCASE" +
                    " )";

    /**
     * threadId has no REFERENCES clause, so deleting a thread does not delete or alter its
     * messages; only the folder link cascades.
     */
    private static final String SQL_CREATE_MESSAGES =
            "CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY, " +
                    "body TEXT NOT NULL, mimeType INTEGER NOT NULL, numAttachments INTEGER NOT NULL" +
                    " DEFAULT 0, read BOOLEAN NOT NULL DEFAULT 0," +
                    " starred BOOLEAN NOT NULL DEFAULT 0, subject TEXT NOT NULL," +
                    " timestamp DATE NOT NULL, size INTEGER NOT NULL DEFAULT 0, uid INTEGER," +
                    " threadId INTEGER, folderId INTEGER CONSTRAINT fkMessage2Folder " +
                    " REFERENCES folder(_id) ON DELETE CASCADE )";

    /**
     * A server uid is unique within one folder only; the same uid may appear in two folders. Rows
     * with a NULL uid never conflict with each other under a unique index.
     */
    private static final String SQL_CREATE_MAIL_MESSAGE_UID_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS idxServerMessage on message (folderId, uid )";

    private static final String SQL_CREATE_MAIL_MESSAGE_SUBJECT_INDEX =
            "CREATE INDEX IF NOT EXISTS idxMessageSubject on message (subject COLLATE NOCASE " +
                    " )";

    // full message body, kept in its own table apart from message
    private static final String SQL_CREATE_MESSAGES_BODY =
            "CREATE TABLE IF NOT EXISTS messageBody (_id INTEGER PRIMARY KEY, " +
                    "fullBody TEXT, messageId INTEGER CONSTRAINT fkfullBody2Message  " +
                    "REFERENCES message(_id) ON DELETE CASCADE  ) ";

    private static final String SQL_CREATE_MESSAGE_HEADERS =
            "CREATE TABLE IF NOT EXISTS messageHeader (_id INTEGER PRIMARY KEY, " +
                    "name TEXT NOT NULL, value TEXT, messageId INTEGER CONSTRAINT fkMsgHeader2Message" +
                    "  REFERENCES message(_id) ON DELETE CASCADE )";

    private static final String SQL_CREATE_MSG_HEADERS_INDEX =
            "CREATE INDEX IF NOT EXISTS idxMsgHeaderName on messageHeader (_id, name COLLATE " +
                    "NOCASE ASC )";

    /**
     * Holds only message ids; the cascade removes a hit when its message is deleted.
     */
    private static final String SQL_CREATE_SEARCH_RESULT =
            "CREATE TABLE IF NOT EXISTS searchResult (_id INTEGER PRIMARY KEY, " +
                    "messageId INTEGER CONSTRAINT fkfullBody2Message  " +
                    "REFERENCES message(_id) ON DELETE CASCADE  ) ";

    private static final String SQL_CREATE_ATTACHMENTS =
            "CREATE TABLE IF NOT EXISTS attachment (_id INTEGER PRIMARY KEY, name TEXT NOT NULL," +
                    " fileName TEXT, uri TEXT, contentType TEXT NOT NULL, size INTEGER NOT NULL, " +
                    "isInline BOOLEAN NOT NULL DEFAULT 0, messageId INTEGER " +
                    "CONSTRAINT fkAttachment2Message  REFERENCES message(_id) ON DELETE CASCADE )";

    /**
     * Link table with no primary key; relType tells what role the contact plays for the message.
     * Either side's deletion removes the link.
     */
    private static final String SQL_CREATE_MESSAGE_TO_CONTACT =
            "CREATE TABLE IF NOT EXISTS message2contact (relType INTEGER NOT NULL, " +
                    "messageId INTEGER CONSTRAINT fkRel2Message  REFERENCES message(_id) ON" +
                    " DELETE CASCADE, contactId INTEGER CONSTRAINT contactId  " +
                    "REFERENCES contact(_id) ON DELETE CASCADE )";

    private static final String SQL_CREATE_MESSAGE_REFERENCES =
            "CREATE TABLE IF NOT EXISTS threadReferences (messageGlobalId TEXT, threadId " +
                    "INTEGER CONSTRAINT fkMsgRef2Thread  REFERENCES thread(_id) ON DELETE CASCADE )";

    /**
     * A global message id is recorded at most once per thread, compared without case.
     */
    private static final String SQL_CREATE_MSG_REF_GLOBAL_ID_INDEX =
            "CREATE UNIQUE INDEX IF NOT EXISTS idxMsgGlobalId on threadReferences (threadId, " +
                    "messageGlobalId COLLATE NOCASE ASC )";

    /**
     * Stores a task type and its serialized parameters as an opaque blob; nothing else references
     * this table.
     */
    private static final String SQL_CREATE_TASK_DEFINITION =
            "CREATE TABLE IF NOT EXISTS backgroundTaskDef (_id INTEGER PRIMARY KEY, " +
                    "parameters BLOB, type INTEGER NOT NULL ) ";


    /**
     * Passes a null cursor factory, so the platform's default cursors are used.
     */
    public MailClientDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file has no stored version, inside the helper's transaction, so a failing
     * statement leaves no partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        // Tables must exist before createIndexes runs, since CREATE INDEX on a missing table
        // fails.
        createTables(db);
        createIndexes(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this against a database that already has some
     * tables skips them instead of failing.
     */
    private void createTables(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_CONTACTS);
        db.execSQL(SQL_CREATE_ACCOUNTS);
        db.execSQL(SQL_CREATE_ACCOUNT_ATTRIBUTES);
        db.execSQL(SQL_CREATE_FOLDERS);
        db.execSQL(SQL_CREATE_THREADS);
        db.execSQL(SQL_CREATE_MESSAGES);
        db.execSQL(SQL_CREATE_MESSAGES_BODY);
        db.execSQL(SQL_CREATE_MESSAGE_HEADERS);
        db.execSQL(SQL_CREATE_SEARCH_RESULT);
        db.execSQL(SQL_CREATE_ATTACHMENTS);
        db.execSQL(SQL_CREATE_MESSAGE_TO_CONTACT);
        db.execSQL(SQL_CREATE_MESSAGE_REFERENCES);
        db.execSQL(SQL_CREATE_TASK_DEFINITION);
    }

    private void createIndexes(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_ACCOUNT_ATTRIBUTES_INDEX);
        db.execSQL(SQL_CREATE_MAIL_FOLDERS_INDEX);
        db.execSQL(SQL_CREATE_THREAD_TOPIC_INDEX);
        db.execSQL(SQL_CREATE_MAIL_MESSAGE_SUBJECT_INDEX);
        db.execSQL(SQL_CREATE_CONTACT_PERSONAL_INDEX);
        db.execSQL(SQL_CREATE_CONTACT_EMAIL_INDEX);
        db.execSQL(SQL_CREATE_MAIL_MESSAGE_UID_INDEX);
        db.execSQL(SQL_CREATE_MSG_HEADERS_INDEX);
        db.execSQL(SQL_CREATE_MSG_REF_GLOBAL_ID_INDEX);
    }

    /**
     * Called by SQLiteOpenHelper only when the stored version is lower than DATABASE_VERSION;
     * while that stays at 1 it is not reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // implement upgrade logic
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Foreign key enforcement is off per connection by default in SQLite and must be set on every
     * open; without it none of the ON DELETE CASCADE clauses fire.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");

            //set the encoding
            db.execSQL("PRAGMA encoding = \"UTF-8\";");
        }
    }
}
