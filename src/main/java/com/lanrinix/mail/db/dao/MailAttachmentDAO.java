/*
 * Persists attachment metadata in the attachment table, each row tied to a message by messageId
 * and pointing at its content by a URI string. Besides the generic entity methods it finds the
 * attachments of one message and collects the paths of every stored URI.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.model.MailAttachment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MailAttachmentDAO extends AbstractEntityDAO<MailAttachment> {

    private static final String COND_SEARCH_BY_MESSAGE_ID = "messageId = ?";

    public MailAttachmentDAO(DbProvider dbProvider) {
        super(dbProvider, "attachment");
    }

    @Override
    protected MailAttachment createEntityInstance() {
        return new MailAttachment();
    }

    @Override
    protected void fillContentValues(MailAttachment entity, ContentValues values) {
        super.fillContentValues(entity, values);

        // A null URI is stored as SQL NULL instead of failing on toString.
        final String uriString = entity.getUri() != null ? entity.getUri().toString() : null;

        values.put("name", entity.getName());
        values.put("fileName", entity.getFileName());
        values.put("uri", uriString);
        values.put("contentType", entity.getContentType());
        values.put("size", entity.getSize());
        values.put("isInline", entity.isInline());
        // The message id is written as its decimal string and read back with getLong;
        // findByMessageId also compares against a string argument.
        values.put("messageId", Long.toString(entity.getMessageId()));
    }

    @Override
    protected void fillEntity(Cursor cursor, MailAttachment attachment) {
        super.fillEntity(cursor, attachment);

        attachment.setName(cursor.getString(cursor.getColumnIndex("name")));
        attachment.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        attachment.setUri(DbUtils.stringToUri(cursor.getString(cursor.getColumnIndex("uri"))));
        attachment.setContentType(cursor.getString(cursor.getColumnIndex("contentType")));
        attachment.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        attachment.setInline(DbUtils.intToBoolean(cursor.getInt(cursor.getColumnIndex("isInline"))));
        attachment.setMessageId(cursor.getLong(cursor.getColumnIndex("messageId")));
    }

    public List<MailAttachment> findByMessageId(long messageId) {
        final String messageIdString = String.valueOf(messageId);
        return findAll(COND_SEARCH_BY_MESSAGE_ID, new String[]{messageIdString});
    }

    /**
     * Rows with a null uri are skipped, and each URI is reduced to its path, so two URIs that
     * differ only in scheme or authority collapse to one entry in the set.
     */
    public Set<String> getAllAttachmentPaths() {
        Set<String> found = new HashSet<>();

        Cursor c = null;
        try {
            c = getDb().query(tableName, new String[]{"uri"}, null, null, null, null, null);
            // On an empty table moveToFirst leaves isAfterLast true, so the loop never runs and an
            // empty set is returned.
            c.moveToFirst();
            final int uriIndex = c.getColumnIndex("uri");
            while (!c.isAfterLast()) {
                String uri = c.getString(uriIndex);
                if (uri != null) {
                    found.add(Uri.parse(uri).getPath());
                }
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }

        return found;
    }
}
