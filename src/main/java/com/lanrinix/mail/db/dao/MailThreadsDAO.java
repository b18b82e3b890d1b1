/*
 * Stores mail threads in the thread table, holding the topic, message count and account of each,
 * and looks up an account's thread by a topic taken from a message subject.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.model.MailThread;
import com.lanrinix.mail.service.TopicNameParser;

import java.util.List;

public class MailThreadsDAO extends AbstractEntityDAO<MailThread> {

    public MailThreadsDAO(final DbProvider dbProvider) {
        super(dbProvider, "thread");
    }

    @Override
    protected void fillContentValues(final MailThread entity, final ContentValues values) {
        super.fillContentValues(entity, values);
        values.put("topic", entity.getTopic());
        values.put("msgCount", entity.getMessageCount());
        values.put("accountId", entity.getAccountId());
    }

    @Override
    protected void fillEntity(final Cursor cursor, final MailThread mailThread) {
        super.fillEntity(cursor, mailThread);
        mailThread.setTopic(
                cursor.getString(cursor.getColumnIndex("topic")));
        mailThread.setMessageCount(
                cursor.getInt(cursor.getColumnIndex("msgCount")));
        mailThread.setAccountId(
                cursor.getLong(cursor.getColumnIndex("accountId")));
    }

    @Override
    protected MailThread createEntityInstance() {
        return new MailThread();
    }

    /**
     * Turns the subject into a topic with TopicNameParser and matches it within the account. It
     * returns the first match, or null when there is none.
     */
    public MailThread findMessageThread(final String messageSubject, final long accountId) {
        final List<MailThread> threads = findAll(COND_TOPIC,
                new String[]{
                    Long.toString(accountId),
                    TopicNameParser.parseTopic(messageSubject)});
        return threads.isEmpty() ? null : threads.get(0);
    }

    /**
     * NOCASE ignores ASCII case, so topics that differ only in case match.
     */
    private static final String COND_TOPIC = "accountId = ? AND topic = ? COLLATE NOCASE";
}
