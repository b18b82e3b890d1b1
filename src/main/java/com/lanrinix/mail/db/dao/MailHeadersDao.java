/*
 * Stores message headers as name/value rows in the messageHeader table, keyed by message ID, with
 * one row per value so a name may have several rows. persistHeaders replaces a message's whole
 * set, getHeaders rebuilds a Headers object from it, and setHeader and dropHeader act on every row
 * of one name. Names are matched with LIKE, which ignores ASCII case and treats % and _ in the
 * given name as wildcards. getMessageId goes the other way, from a header name and value to the
 * message holding it.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.db.MailClientDbContract.MailMessageHeaderEntry;
import com.lanrinix.mail.model.Headers;

import java.text.MessageFormat;

public class MailHeadersDao extends AbstractMailClientDao {
    
    private static final String TAG = MailHeadersDao.class.getSimpleName();
    private static final String COND_HEADER_SEARCH = MailMessageHeaderEntry.MESSAGE_ID + 
            " = ?" + " AND " + MailMessageHeaderEntry.NAME + " like ?";
    
    public MailHeadersDao(DbProvider dbProvider) {
        super(dbProvider);
    }

    /**
     * Updates every row of this name for the message first and inserts only when none matched:
     * with two stored Received rows both are rewritten to the new value and 2 is returned; with
     * none, one row is inserted and 1 is returned, or 0 if the insert fails.
     */
    public int setHeader(long messageId, String name, String value) {
        int affectedRowsCount = 0;
        ContentValues valuesToUpdate = getContentValues(messageId, name, value);
        affectedRowsCount = getDb().update("messageHeader", valuesToUpdate, COND_HEADER_SEARCH,
                new String[] { Long.toString(messageId), name });
        
        if (affectedRowsCount == 0) {
            // SQLiteDatabase.insert returns the new row ID, or -1 on error.
            if (getDb().insert("messageHeader", null, valuesToUpdate) >= 0) {
                affectedRowsCount++;
            } else {
                Log.e(TAG, MessageFormat.format("Failed to create header {0} for message {1} with value {2}", 
                        name, messageId, value));
            } 
        }
        
        return affectedRowsCount;
    }
    
    public void persistHeaders(long messageId, final Headers headers) {
        // Dropping first means names absent from headers are removed too; each value then becomes
        // its own row.
        dropHeaders(messageId);
        
        for (String headerName : headers.getHeaderNames()) {
            for (String headerValue : headers.getHeaderValues(headerName)) {
                getDb().insert("messageHeader", null, getContentValues(messageId, headerName, headerValue));
            }
        }
    }
    
    public boolean dropHeader(long messageId, String name) {
        boolean removed = false;
        int affectedRowsCount = getDb().delete("messageHeader", COND_HEADER_SEARCH, 
                new String[] { Long.toString(messageId), name });
        
        removed = affectedRowsCount > 0;
        if (!removed) {
            Log.w(TAG, MessageFormat.format("Header \"{0}\" for message {1} was not removed as it is absent", name, messageId));
        }
        
        return removed;
    }
    
    public void dropHeaders(long messageId) {
        getDb().delete("messageHeader", 
                MailMessageHeaderEntry.MESSAGE_ID + " = ?", new String[] { Long.toString(messageId) });
    }

    private ContentValues getContentValues(long messageId, String name, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("value", value);
        contentValues.put("messageId", messageId);
        
        return contentValues;
    }

    public Headers getHeaders(long messageId) {
        Headers result = new Headers();
        Cursor resultSet = getDb().query("messageHeader", 
                new String[] { "name", "value" }, 
                "messageId = ?", 
                new String[] { Long.toString(messageId) }, 
                null, 
                null, 
                null);
        
        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty Headers is returned.
            resultSet.moveToFirst();
            int nameIndex = resultSet.getColumnIndex("name");
            int valueIndex = resultSet.getColumnIndex("value");
            while (!resultSet.isAfterLast()) {
                result.addHeader(resultSet.getString(nameIndex), resultSet.getString(valueIndex));
                resultSet.moveToNext();
            }
        } finally {
            DbUtils.close(resultSet);
        }
        
        return result;
    }
    
    /**
     * Both name and value are matched with LIKE; with no ORDER BY, which message ID comes back
     * when several rows match is left to SQLite. Returns -1 when none match.
     */
    public long getMessageId(String headerName, String headerValue){
        Cursor result = getDb().query("messageHeader", 
                new String[]{"messageId"}, 
                MailMessageHeaderEntry.NAME+" like ? AND "+MailMessageHeaderEntry.VALUE+" like ?", 
                new String[]{headerName, headerValue}, 
                null, 
                null, 
                null);
        try{
            result.moveToFirst();
            return result.isAfterLast() ? -1 : result.getLong(result.getColumnIndex("messageId"));
        }finally{
            DbUtils.close(result);
        }
    }

}
