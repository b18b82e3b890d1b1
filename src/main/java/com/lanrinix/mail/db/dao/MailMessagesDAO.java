/*
 * Stores mail messages in the message table and maps rows to MailBoxMessage objects, with each
 * body encrypted on write and decrypted on read. Reading a row also loads its thread through
 * MailThreadsDAO and its sender and recipients through the message2contact join, so one entity
 * costs extra queries. Sender and recipient links live in message2contact and full bodies in
 * messageBody; callers write these separately, after the message row has its id. Most folder
 * lookups match the server uid within a folder, and search results go in searchResult until
 * clearSearchResults removes them along with their messages.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.db.MailClientDbContract.MailContactEntry;
import com.lanrinix.mail.db.MailClientDbContract.MailMessage2ContactEntry;
import com.lanrinix.mail.db.MailClientDbContract.MailMessageEntry;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailMessage;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.MimeType;
import com.lanrinix.mail.model.ThreadMessagesOrderType;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.exception.DependentsPersistException;
import com.lanrinix.mail.util.CipherUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MailMessagesDAO extends AbstractEntityDAO<MailBoxMessage> {

    /**
     * Used while filling each row to turn the stored threadId into a thread object.
     */
    private final MailThreadsDAO threadsDao;
    /**
     * Fills the contact fields of each sender and recipient from the recipient cursor.
     */
    private final MailContactsDAO contactsDao;

    public MailMessagesDAO(final DbProvider dbProvider,
                           final MailThreadsDAO threadsDao,
                           final MailContactsDAO contactsDao) {
        // Binds the base class to the message table, which is the tableName used by update, delete
        // and query below.
        super(dbProvider, "message");
        this.threadsDao = threadsDao;
        this.contactsDao = contactsDao;
    }

    /**
     * Maps a message to column values. The MIME type is stored as its enum ordinal, so reordering
     * MimeType changes how existing rows are read back.
     */
    @Override
    protected void fillContentValues(final MailBoxMessage entity, final ContentValues values) {
        super.fillContentValues(entity, values);
        values.put("body", CipherUtil.encryptText(entity.getBody()));
        values.put("folderId", entity.getFolderId());
        values.put("mimeType", entity.getMimeType().ordinal());
        values.put("numAttachments", entity.getNotInlineAttachmentsCount());
        values.put("read", DbUtils.booleanToInt(entity.isRead()));
        values.put("starred", DbUtils.booleanToInt(entity.isStarred()));
        values.put("subject", entity.getSubject());
        values.put("threadId",
                entity.getMailThread() != null ? entity.getMailThread().getId() : null);
        values.put("timestamp", entity.getTimestamp().getTime());
        values.put("size", entity.getSize());
        // A uid of zero or less is not written, so an update keeps the stored uid. For example, a
        // message with uid -1 saved through this path never overwrites a server uid that is
        // already stored.
        if (entity.getUid() > 0) {
            values.put("uid", entity.getUid());
        }
    }

    /**
     * Reverses fillContentValues and then loads the thread and the contacts. Each call runs a
     * thread lookup and a recipients query for this one row.
     */
    @Override
    protected void fillEntity(final Cursor cursor, final MailBoxMessage entity) {
        super.fillEntity(cursor, entity);
        entity.setBody(
                CipherUtil.decryptText(
                        cursor.getString(cursor.getColumnIndex("body"))));
        entity.setFolderId(
                cursor.getLong(cursor.getColumnIndex("folderId")));
        entity.setMimeType(
                MimeType.values()[cursor.getInt(cursor.getColumnIndex("mimeType"))]);
        entity.setNotInlineAttachmentsCount(
                cursor.getInt(cursor.getColumnIndex("numAttachments")));
        entity.setRead(
                DbUtils.intToBoolean(
                        cursor.getInt(cursor.getColumnIndex("read"))));
        entity.setStarred(
                DbUtils.intToBoolean(
                        cursor.getInt(cursor.getColumnIndex("starred"))));
        entity.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        entity.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
        entity.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        final int serverIdIndex = cursor.getColumnIndex("uid");
        // A NULL uid becomes -1, the same value that fillContentValues skips, so a local-only
        // message reads back and saves again without a uid.
        entity.setUid(cursor.isNull(serverIdIndex) ? -1 : cursor.getLong(serverIdIndex));
        final int threadIdIndex = cursor.getColumnIndex("threadId");
        entity.setMailThread(
                cursor.isNull(threadIdIndex) ? null : threadsDao.find(cursor.getLong(threadIdIndex)));
        // Must run after super.fillEntity, because the recipients query is keyed by the id that
        // the base class has just set.
        fillContacts(entity);
    }

    /**
     * Splits the bound contacts by relType. The FROM row becomes the sender and every other row
     * becomes a recipient. If several FROM rows exist, the last one read wins. An empty result
     * gives an empty recipient list, and the sender is left as it was.
     */
    private void fillContacts(final MailMessage message) {
        Cursor c = null;
        try {
            c = getDb().rawQuery(SQL_GET_RECEPIENTS,
                    new String[]{Long.toString(message.getId())});
            c.moveToFirst();
            final List<MailRecipient> recepients = new ArrayList<>();
            while (!c.isAfterLast()) {
                final MessageContactBinding bindingType =
                        MessageContactBinding.values()[c.getInt(c.getColumnIndex("relType"))];
                final MailRecipient contact = new MailRecipient();
                contactsDao.fillEntity(c, contact);
                contact.setType(bindingType);
                if (MessageContactBinding.FROM == bindingType) {
                    message.setFrom(contact);
                } else {
                    recepients.add(contact);
                }
                c.moveToNext();
            }
            message.setRecipients(recepients);
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Replaces all contact links of a message: it deletes the old ones, then inserts the sender
     * and each recipient. The message and every contact need ids already, because only ids are
     * stored. On the first failed insert it throws, and earlier deletes and inserts stay done
     * unless a caller's transaction rolls them back.
     */
    public void persistMessageToRecepientBindings(final MailBoxMessage message) throws DependentsPersistException {
        getDb().delete("message2contact",
                COND_MESSAGE_RECEPIENT_BINDING, new String[]{Long.toString(message.getId())});
        final long messageId = message.getId();
        if (message.getFrom() != null) {
            createBinding(message.getFrom().getId(), messageId, MessageContactBinding.FROM);
        }
        for (final MailRecipient r : message.getRecipients()) {
            createBinding(r.getId(), messageId, r.getBindingType());
        }
    }

    /**
     * Inserts one link row. SQLiteDatabase.insert returns -1 on failure, which is turned into
     * DependentsPersistException.
     */
    private void createBinding(final long contactId,
                               final long messageId,
                               final MessageContactBinding type)
            throws DependentsPersistException {
        final ContentValues values = new ContentValues(3);
        values.put("messageId", messageId);
        values.put("contactId", contactId);
        values.put("relType", type.ordinal());
        final long bindingId = getDb().insert("message2contact", null, values);
        if (bindingId < 0) {
            throw new DependentsPersistException("message2contactBinding", 1, 0);
        }
    }

    @Override
    protected MailBoxMessage createEntityInstance() {
        return new MailBoxMessage();
    }

    /**
     * Lists the messages of a thread ordered by timestamp. An empty inFolders adds no folder
     * restriction. For example, inFolders {3, 7} gives "threadId = ? AND <folderId> IN (3,7)".
     * Folder ids are appended as numbers, while the thread id goes through a bind argument.
     */
    public List<MailBoxMessage> findThreadMessages(final long threadId, final ThreadMessagesOrderType orderType,
                                                   final Collection<Long> inFolders) {
        final StringBuilder condBuilder = new StringBuilder(COND_THREAD);
        if (inFolders.size() > 0) {
            condBuilder
                    .append(" AND ")
                    .append(MailMessageEntry.FOLDER_ID)
                    .append(" IN (");
            final Iterator<Long> iter = inFolders.iterator();
            while (iter.hasNext()) {
                condBuilder.append(iter.next());
                if (iter.hasNext()) {
                    condBuilder.append(',');
                }
            }
            condBuilder.append(")");
        }
        return findAll(condBuilder.toString(), new String[]{Long.toString(threadId)},
                MailMessageEntry.TIMESTAMP +
                        (orderType == ThreadMessagesOrderType.NEWEST_ON_TOP ? " desc " : " asc "),
                null);
    }

    /**
     * Counts rows with this folder and server uid; any count above zero means the message exists.
     */
    public boolean isMessageExist(final long folderId, final long serverId) {
        return DatabaseUtils.longForQuery(getDb(), SQL_COUNT_MESSAGES_BY_UID,
                new String[]{Long.toString(folderId), Long.toString(serverId)}) > 0;
    }

    /**
     * Like isMessageExist, but it joins folder so the uid is matched across every folder of the
     * account.
     */
    public boolean isMessageExistForAccount(final long accountId, final long serverId) {
        return DatabaseUtils.longForQuery(getDb(), SQL_COUNT_MESSAGES_BY_UID_FOR_ACCOUNT,
                new String[]{Long.toString(accountId), Long.toString(serverId)}) > 0;
    }

    /**
     * A null flag leaves that column untouched. When both flags are null, it logs a warning and
     * skips the update. The messageId argument is matched against the uid column through
     * COND_MSG_EXIST, not against _id.
     */
    public void updateMessageAttributes(final long folderId, final long messageId,
                                        final Boolean isRead, final Boolean isStarred) {
        final ContentValues values = new ContentValues();
        if (isRead != null) {
            values.put("read", DbUtils.booleanToInt(isRead));
        }
        if (isStarred != null) {
            values.put("starred", DbUtils.booleanToInt(isStarred));
        }
        if (values.size() > 0) {
            getDb().update(tableName, values, COND_MSG_EXIST,
                    new String[]{Long.toString(folderId), Long.toString(messageId)});
        } else {
            Log.w(TAG, MessageFormat.format(
                    "Ignoring update of message flags with serverId={0} for folderId={1} " +
                            "as no flags is provided.", messageId, folderId));
        }
    }

    /**
     * Deletes by folder and server uid. Note the argument order: serverId comes first here but
     * second in the bind array.
     */
    public void drop(final long serverId, final long folderId) {
        getDb().delete(tableName, COND_MSG_EXIST,
                new String[]{Long.toString(folderId), Long.toString(serverId)});
    }

    public void dropAll(final long folderId) {
        getDb().delete(tableName, COND_FOLDER,
                new String[]{Long.toString(folderId)});
    }

    /**
     * Returns up to limit uids of the folder, highest first. For example, uids 4, 9 and 7 with a
     * limit of 2 give [9, 7].
     */
    public List<Long> getRecentServerIds(final long folderId, final int limit) {
        final ArrayList<Long> found = new ArrayList<>();
        Cursor c = null;
        try {
            c = getDb().query(tableName, new String[]{"uid"},
                    COND_FOLDER, new String[]{Long.toString(folderId)},
                    null, null,
                    MailMessageEntry.UID + " desc ",
                    Long.toString(limit));
            c.moveToFirst();
            final int serverIdIndex = c.getColumnIndex("uid");
            while (!c.isAfterLast()) {
                found.add(c.getLong(serverIdIndex));
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }
        return found;
    }

    /**
     * With onlyUnread set, the SQL becomes "... WHERE folderId = ? AND read = 0", which still uses
     * the single folder bind argument.
     */
    public long getNumberOfMessages(final long folderId, final boolean onlyUnread) {
        String sql = SQL_COUNT_MESSAGES;
        if (onlyUnread) {
            sql += " AND " + COND_ONLY_UNREAD;
        }
        return DatabaseUtils.longForQuery(getDb(), sql, new String[]{Long.toString(folderId)});
    }

    /**
     * Runs the SQL built from the filter. The LinkedHashSet keeps the newest-first order of the
     * query. When contact text is searched, the join can return one row per matching contact.
     */
    public Set<MailBoxMessage> filterMessages(final MessageFilter filter) {
        final Set<MailBoxMessage> found = new LinkedHashSet<>();
        Cursor c = null;
        try {
            c = getDb().rawQuery(buildSQLForFilter(filter), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                found.add(toEntity(c));
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }
        return found;
    }

    /**
     * Starts the WHERE clause with "1 = 1" so that every optional condition can be added with a
     * leading " AND ". A negative folder id means all folders. A null starred or read flag adds no
     * condition.
     */
    private String buildSQLForFilter(final MessageFilter filter) {
        final StringBuilder selectBuilder = new StringBuilder(SQL_FILTER_SELECT);
        final StringBuilder whereBuilder = new StringBuilder(" WHERE 1 = 1");
        final StringBuilder fromBuilder = new StringBuilder(" FROM ").append(MailMessageEntry.TABLE_NAME);
        final StringBuilder orderByBuilder = new StringBuilder(" ORDER BY ")
                .append(MailMessageEntry.TABLE_NAME).append(".").append(MailMessageEntry.TIMESTAMP)
                .append(" DESC");
        if (filter.getFolderId() >= 0) {
            whereBuilder.append(" AND ").append(MailMessageEntry.TABLE_NAME).append(".")
                    .append(MailMessageEntry.FOLDER_ID)
                    .append("=")
                    .append(Long.toString(filter.getFolderId()));
        }
        if (filter.isStarred() != null) {
            whereBuilder.append(" AND ").append(MailMessageEntry.TABLE_NAME).append(".")
                    .append(DbUtils.getBooleanCondition(MailMessageEntry.STARRED, filter.isStarred()));
        }
        if (filter.isRead() != null) {
            whereBuilder.append(" AND ").append(MailMessageEntry.TABLE_NAME).append(".")
                    .append(DbUtils.getBooleanCondition(MailMessageEntry.READ, filter.isRead()));
        }
        appendContainsCondition(whereBuilder, fromBuilder, filter);
        return selectBuilder.append(fromBuilder)
                .append(whereBuilder)
                .append(orderByBuilder)
                .toString();
    }

    /**
     * Adds one parenthesised OR group for the text search, and adds the contacts join only when
     * FROM or TO is searched. The pattern is built once as like '%text%' with the filter's escape
     * character and is reused for each column. For example, targets {SUBJECT, TO} give " AND
     * (subject like p OR (relType <> FROM-ordinal AND (personal like p OR email like p)))". With
     * FROM only, the test becomes "= FROM-ordinal". With both FROM and TO, no relType test is
     * added. An empty target set adds nothing.
     */
    private void appendContainsCondition(final StringBuilder whereBuilder,
                                         final StringBuilder fromBuilder,
                                         final MessageFilter filter) {
        final Set<MessageFilter.ContainsTarget> filterTextTargets = filter.getContainsTextTargets();
        if (filterTextTargets.size() > 0) {
            final StringBuilder containsCondition = new StringBuilder(" like ");
            // The search text is LIKE-escaped before the % signs are added around it, so % or _
            // typed by the user matches literally. appendEscapedSQLString then quotes the whole
            // pattern.
            DatabaseUtils.appendEscapedSQLString(containsCondition, "%" +
                    DbUtils.escapeLikeCaluseValue(filter.getContainsText()) + "%");
            containsCondition.append(" ESCAPE '")
                    .append(DbUtils.LIKE_CLAUSE_ESCAPE_CHAR)
                    .append("'");
            whereBuilder.append(" AND (");
            boolean containsConditionPreceeds = false;
            if (filterTextTargets.contains(MessageFilter.ContainsTarget.SUBJECT)) {
                whereBuilder.append(MailMessageEntry.TABLE_NAME).append(".")
                        .append(MailMessageEntry.SUBJECT)
                        .append(containsCondition);
                containsConditionPreceeds = true;
            }
            if (filterTextTargets.contains(MessageFilter.ContainsTarget.FROM)
                    || filterTextTargets.contains(MessageFilter.ContainsTarget.TO)) {
                fromBuilder.append(JOIN_CONTACTS);
                // The OR joins the contact group to the subject test only when that test was
                // written, which keeps the group valid when SUBJECT is not a target.
                whereBuilder.append(containsConditionPreceeds ? " OR (" : "(");
                if (!filterTextTargets.contains(MessageFilter.ContainsTarget.FROM)) {
                    whereBuilder
                            .append(MailMessage2ContactEntry.TABLE_NAME).append(".")
                            .append(MailMessage2ContactEntry.RELATION_TYPE)
                            .append(" <> ")
                            .append(Integer.toString(MessageContactBinding.FROM.ordinal()))
                            .append(" AND ");
                } else if (!filterTextTargets.contains(MessageFilter.ContainsTarget.TO)) {
                    whereBuilder
                            .append(MailMessage2ContactEntry.TABLE_NAME).append(".")
                            .append(MailMessage2ContactEntry.RELATION_TYPE)
                            .append(" = ")
                            .append(Integer.toString(MessageContactBinding.FROM.ordinal()))
                            .append(" AND ");
                }
                appendContactContainsCondition(whereBuilder, containsCondition);
                whereBuilder.append(")");
            }
            whereBuilder.append(")");
        }
    }

    /**
     * Matches the pattern against either the display name or the address of the joined contact.
     */
    private StringBuilder appendContactContainsCondition(final StringBuilder whereBuilder,
                                                         final StringBuilder containsCondition) {
        return whereBuilder.append("(")
                .append(MailContactEntry.TABLE_NAME).append(".")
                .append(MailContactEntry.PERSONAL)
                .append(containsCondition)
                .append(" OR ")
                .append(MailContactEntry.TABLE_NAME).append(".")
                .append(MailContactEntry.EMAIL)
                .append(containsCondition)
                .append(")");
    }

    /**
     * Returns the local _id for a folder and server uid, or -1 when no row matches.
     */
    public long getMessageId(final long folderId, final long serverId) {
        Cursor c = null;
        try {
            c = getDb().query(tableName, new String[]{"_id"}, COND_MSG_EXIST,
                    new String[]{Long.toString(folderId), Long.toString(serverId)}, null, null,
                    null, null);
            return c.moveToFirst()
                    ? c.getLong(c.getColumnIndex("_id"))
                    : -1;
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Upsert: it updates the messageBody row first and inserts one only when no row was updated.
     * The messageId column is added only for the insert, because the update already selects by it.
     */
    public void setFullBody(final long messageId, final String fullBody) {
        final ContentValues values = new ContentValues();
        values.put("fullBody", CipherUtil.encryptText(fullBody));
        final int updateCount = getDb().update("messageBody", values,
                COND_MESSAGE_BODY_BINDING, new String[]{Long.toString(messageId)});
        if (updateCount <= 0) {
            values.put("messageId", messageId);
            getDb().insert("messageBody", null, values);
        }
    }

    /**
     * Returns the decrypted full body, or null when the message has no messageBody row.
     */
    public String getFullBody(final long id) {
        Cursor c = null;
        try {
            c = getDb().query("messageBody",
                    new String[]{"fullBody"}, COND_MESSAGE_BODY_BINDING,
                    new String[]{Long.toString(id)}, null, null,
                    null, null);
            return c.moveToFirst()
                    ? CipherUtil.decryptText(
                        c.getString(c.getColumnIndex("fullBody")))
                    : null;
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Records a message as a remote search hit. getRemoteSearchResults and clearSearchResults read
     * these records.
     */
    public void registerSearchResult(final long id) {
        final ContentValues values = new ContentValues();
        values.put("messageId", id);
        getDb().insert("searchResult", null, values);
    }

    /**
     * Messages are deleted before searchResult is emptied, because the delete's subquery finds
     * them through the searchResult rows. Reversing the order would leave those messages in place.
     */
    public void clearSearchResults() {
        getDb().delete("message", SQL_CLEAR_SEARCH_RESULTS_WHERE, null);
        getDb().delete("searchResult", null, null);
    }

    /**
     * The join returns only messages that have a searchResult row. The extra searchResult columns
     * are ignored, because fillEntity reads columns by name.
     */
    public List<MailBoxMessage> getRemoteSearchResults() {
        final List<MailBoxMessage> found = new ArrayList<>();
        Cursor c = null;
        try {
            c = getDb().rawQuery("SELECT * from message INNER JOIN " +
                    "searchResult ON searchResult.messageId = message._id", null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                found.add(toEntity(c));
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }
        return found;
    }

    /**
     * Changes only threadId, matched through the base class's COND_ID.
     */
    public void updateThreadId(final long messageId, final long threadId) {
        final ContentValues cv = new ContentValues();
        cv.put("threadId", threadId);
        update(cv, COND_ID, new String[]{Long.toString(messageId)});
    }

    /**
     * Returns the uid of the newest message in the folder that has a uid and is no newer than the
     * given message, including that message itself. For example, with uid 5 at time 100 and uid 9
     * at time 200, a message at time 150 gives 5. It returns -1 when none exists.
     */
    public long getFirstAvailableUid(final long folderId, final long messageId) {
        Cursor c = null;
        try {
            final MailBoxMessage message = find(messageId);
            c = getDb().query(tableName, new String[]{"uid"},
                    COND_OLDER_IDS, new String[]{Long.toString(folderId),
                            Long.toString(message.getTimestamp().getTime())}, null, null, MailMessageEntry.TIMESTAMP + " desc ",
                    "1");
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("uid"))
                    : -1;
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Returns the _id of the oldest message in the folder that has a server uid, or -1 when there
     * is none.
     */
    public long getEldestMessageId(final long folderId) {
        Cursor c = null;
        try {
            c = getDb().query(tableName, new String[]{"_id"},
                    COND_NOT_NULL_UIDS,
                    new String[]{Long.toString(folderId)}, null, null,
                    MailMessageEntry.TIMESTAMP + " ASC ", "1");
            return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Returns messages that have a messageBody row whose fullBody is NULL, highest uid first.
     * Messages with no messageBody row at all are not returned, because of the inner join.
     */
    public Collection<MailBoxMessage> getNotLoadedMessages(final long folderId) {
        final Collection<MailBoxMessage> preloadedMessages = new LinkedList<>();
        Cursor c = null;
        try {
            c = getDb().rawQuery(
                    "SELECT * from message INNER JOIN " +
                    "messageBody ON messageBody.messageId = message._id" +
                    " WHERE folderId = ? " +
                    " AND fullBody IS NULL " +
                    " ORDER BY uid DESC ",
                    new String[]{Long.toString(folderId)});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final MailBoxMessage entity = toEntity(c);
                preloadedMessages.add(entity);
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }
        return preloadedMessages;
    }

    /**
     * True only when a full body has been read back. It is false when no messageBody row exists.
     */
    public boolean isContentLoaded(final long id) {
        return getFullBody(id) != null;
    }

    /**
     * Selects the contact columns together with relType, so one cursor serves both
     * contactsDao.fillEntity and the FROM/recipient split.
     */
    private static final String SQL_GET_RECEPIENTS = "SELECT _id,personal,email,avatar,relType"
            + " FROM contact,message2contact"
            + " WHERE message2contact.contactId = contact._id"
            + " AND message2contact.messageId = ?";
    private static final String SQL_COUNT_MESSAGES = "SELECT count(*) FROM message WHERE folderId = ?";
    private static final String SQL_COUNT_MESSAGES_BY_UID =
            "SELECT count(*) FROM message WHERE folderId = ? AND uid = ?";
    private static final String SQL_COUNT_MESSAGES_BY_UID_FOR_ACCOUNT = "SELECT count(*) FROM message"
            + " INNER JOIN folder"
            + " ON message.folderId = folder._id"
            + " WHERE folder.accountId = ?"
            + " AND message.uid = ?";
    private static final String SQL_FILTER_SELECT = "SELECT message.*";
    private static final String COND_FOLDER = "folderId = ?";
    private static final String JOIN_CONTACTS =
            " INNER JOIN message2contact ON message2contact.messageId = message._id"
            + " INNER JOIN contact ON message2contact.contactId = contact._id";
    /**
     * Identifies a message by folder and server uid. Bind arguments go in the order folderId, then
     * uid.
     */
    private static final String COND_MSG_EXIST = "folderId = ? AND uid = ?";
    private static final String COND_ONLY_UNREAD = "read = 0";
    private static final String COND_THREAD = "threadId = ?";
    private static final String COND_MESSAGE_BODY_BINDING = "messageId = ?";
    private static final String COND_MESSAGE_RECEPIENT_BINDING = "messageId = ?";
    private static final String SQL_CLEAR_SEARCH_RESULTS_WHERE =
            "_id IN (SELECT searchResult.messageId FROM searchResult)";
    /**
     * Uses "<=" so the reference message itself counts as a candidate in getFirstAvailableUid.
     */
    private static final String COND_OLDER_IDS =
            "folderId = ? AND uid IS NOT NULL  AND timestamp <= ?";
    private static final String COND_NOT_NULL_UIDS = "folderId = ? AND uid IS NOT NULL ";

    private static final String TAG = MailMessagesDAO.class.getSimpleName();
}
