/*
 * Links threads to the global message ids that belong to them, and finds an account's thread for
 * an incoming message by those ids or by topic. persistThreadReferences writes one row per
 * reference. getThreadId builds a query that matches any of the given ids, or else the topic, and
 * returns the first thread found.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.db.MailClientDbContract.MailThreadEntry;
import com.lanrinix.mail.db.MailClientDbContract.ThreadMessageReferenceEntry;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MailThreadReferencesDAO extends AbstractMailClientDao {

    public MailThreadReferencesDAO(final DbProvider dbProvider) {
        super(dbProvider);
    }

    /**
     * Inserts one row per reference. CONFLICT_IGNORE skips rows that would break a table
     * constraint instead of failing the loop.
     */
    public void persistThreadReferences(final ThreadMessageReferenceInfo refInfo) {
        for (final String reference : refInfo.getReferences()) {
            final ContentValues cv = new ContentValues();
            cv.put("threadId", refInfo.getThreadId());
            cv.put("messageGlobalId", reference);
            getDb().insertWithOnConflict("threadReferences",
                                            null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Returns the matching thread id, or -1 when no row matches. messageRefs must not be null,
     * because the builder loops over it.
     */
    public long getThreadId(final long accountId, final String globalMessageId,
                            final String[] messageRefs, final String topic) {
        final String threadIdQuery =
                buildGetThreadIdQuery(accountId, globalMessageId, messageRefs, topic);

        Cursor c = null;
        try {
            c = getDb().rawQuery(threadIdQuery, null);
            c.moveToFirst();
            return c.isAfterLast()
                    ? -1
                    : c.getLong(c.getColumnIndex("threadId"));
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Deduplicates the ids in a HashSet and drops nulls, so the IN list order follows the hash
     * order. For example, id "a" with refs ["b", null, "a"] gives IN ('a','b') in some order. With
     * no ids, only the topic test remains inside the parentheses.
     */
    private String buildGetThreadIdQuery(final long accountId, final String globalMessageId,
                                         final String[] messageRefs, final String topic) {
        final StringBuilder threadIdQueryBuilder = new StringBuilder(SQL_DEF_FIND_THREAD)
                .append(MailThreadEntry.ACCOUNT_ID).append(" = ").append(Long.toString(accountId))
                .append(" AND (");
        final Set<String> refsSet = new HashSet<>();
        if (globalMessageId != null) {
            refsSet.add(globalMessageId);
        }
        for (final String refStr : messageRefs) {
            if (refStr != null) {
                refsSet.add(refStr);
            }
        }
        if (refsSet.size() > 0) {
            threadIdQueryBuilder.append(ThreadMessageReferenceEntry.MESSAGE_GLOBAL_ID)
                    .append(" IN (");
            final Iterator<String> iter = refsSet.iterator();
            while (iter.hasNext()) {
                final String threadRef = iter.next();
                // Each id is quoted and escaped, because the ids are written into the SQL text
                // instead of being bound.
                DatabaseUtils.appendEscapedSQLString(threadIdQueryBuilder, threadRef);
                if (iter.hasNext()) {
                    threadIdQueryBuilder.append(',');
                } else {
                    threadIdQueryBuilder.append(')');
                }
            }
            threadIdQueryBuilder.append(" OR ");
        }
        threadIdQueryBuilder.append(MailThreadEntry.TOPIC);
        DbUtils.appendLikeClause(threadIdQueryBuilder, topic);
        // Neither the query nor LIMIT 1 sets an ORDER BY, so when several threads match, the query
        // does not fix which one is returned.
        threadIdQueryBuilder.append(") LIMIT 1");
        return threadIdQueryBuilder.toString();
    }

    private static final String SQL_DEF_FIND_THREAD = "SELECT threadId" +
            " FROM threadReferences" +
            " INNER JOIN thread" +
            " ON threadReferences.threadId = thread._id" +
            " WHERE ";
}
