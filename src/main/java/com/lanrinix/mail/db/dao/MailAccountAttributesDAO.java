/*
 * Keeps per-account name/value settings in the accountAttr table, encrypting each value with
 * CipherUtil on write and decrypting it on read. Rows are addressed by account id plus a
 * case-insensitive name, so Host and host are the same attribute both in SQL and in the in-memory
 * collections used here. persistAttributes builds on the lower-level calls: it reads the current
 * names, upserts each given entry, then deletes every name that was not supplied.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.db.MailClientDbContract.AccountAttributeEntry;
import com.lanrinix.mail.util.CipherUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MailAccountAttributesDAO extends AbstractMailClientDao {

    private static final String TAG = "AccountAttributesDAO";

    /**
     * Names are matched exactly, ignoring ASCII case.
     */
    private static final String COND_ATTR_SEARCH = new StringBuilder()
            .append(AccountAttributeEntry.ACCOUNT_ID).append(" = ?")
            .append(" AND ").append(AccountAttributeEntry.NAME).append(" = ? COLLATE NOCASE").toString();

    public MailAccountAttributesDAO(DbProvider dbProvider) {
        super(dbProvider);
    }

    /**
     * Works as an upsert: an update by account and name is tried first, and a new row is inserted
     * only when that update matches nothing. Returns the rows affected, so 0 means the insert
     * failed and was logged.
     */
    public int setAttribute(long accountId, String name, String value) {
        ContentValues valuesToUpdate = getContentValues(accountId, name, value);

        int affectedRowsCount = getDb().update(
                "accountAttr",
                valuesToUpdate,
                COND_ATTR_SEARCH,
                new String[]{Long.toString(accountId), name});

        // Updating before inserting keeps a name that already exists for this account from getting
        // a second row.
        if (affectedRowsCount == 0) {
            if (getDb().insert("accountAttr", null, valuesToUpdate) >= 0) {
                affectedRowsCount++;
            } else {
                Log.e(TAG, MessageFormat.format(
                        "Failed to create attribute {0} for account {1} with value {2}",
                        name, accountId, value));
            }
        }

        return affectedRowsCount;
    }

    /**
     * Returns the decrypted value of the first matching row, or null when the account has no
     * attribute with that name.
     */
    public String getAttribute(long accountId, String name) {
        Cursor c = getDb().query("accountAttr",
                new String[]{"value"},
                COND_ATTR_SEARCH,
                new String[]{Long.toString(accountId), name},
                null, null, null);

        String attributeValue = null;
        try {
            // On an empty result moveToFirst leaves the cursor past the end, so isAfterLast is
            // what detects a missing attribute.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                attributeValue = CipherUtil.decryptText(c.getString(c.getColumnIndex("value")));
            }
        } finally {
            DbUtils.close(c);
        }

        return attributeValue;
    }

    /**
     * Inserts if not present, updates if present; removes all entries not present in the specified attributes
     */
    public int persistAttributes(long accountId, Map<String, String> attributes) {
        int affectedRowsCount = 0;
        // The case-insensitive set mirrors the NOCASE SQL comparison. Example: stored {Host, Port}
        // and given {host}; host updates the Host row and removes Host from this set, leaving only
        // Port to be dropped.
        Set<String> attributesToRemove = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        attributesToRemove.addAll(getAttributes(accountId).keySet());

        for (Map.Entry<String, String> accountOptionEntry : attributes.entrySet()) {
            affectedRowsCount += setAttribute(accountId, accountOptionEntry.getKey(), accountOptionEntry.getValue());
            attributesToRemove.remove(accountOptionEntry.getKey());
        }

        for (String attrToRemoveName : attributesToRemove) {
            dropAttribute(accountId, attrToRemoveName);
        }

        // The count covers updated and inserted rows only; deletions of names not supplied are not
        // added.
        return affectedRowsCount;
    }

    /**
     * @return true if attribute was deleted
     */
    public boolean dropAttribute(long accountId, String name) {
        int affectedRowsCount = getDb().delete(
                "accountAttr",
                COND_ATTR_SEARCH,
                new String[]{Long.toString(accountId), name});

        boolean removed = affectedRowsCount > 0;
        if (!removed) {
            Log.w(TAG, MessageFormat.format("Attribute \"{0}\" for account {1} was not removed as it is absent", name, accountId));
        }

        return removed;
    }

    /**
     * Removes every attribute of the account; finding none is only logged, not treated as an
     * error.
     */
    public void dropAttributes(long accountId) {
        int affectedRowsCount = getDb().delete(
                "accountAttr",
                AccountAttributeEntry.ACCOUNT_ID + " = ?",
                new String[]{Long.toString(accountId)});

        if (affectedRowsCount == 0) {
            Log.w(TAG, MessageFormat.format("No attributes were deleted for account {0}. Perhaps they are absent", accountId));
        }
    }

    private ContentValues getContentValues(long accountId, String name, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("value", CipherUtil.encryptText(value));
        contentValues.put("accountId", accountId);

        return contentValues;
    }

    public Map<String, String> getAttributes(long accountId) {
        // Keys compare case-insensitively, so if two stored names differ only in case, the later
        // row read replaces the value while the first key is kept.
        Map<String, String> optionsMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        Cursor c = getDb().query("accountAttr",
                new String[]{"name", "value"},
                AccountAttributeEntry.ACCOUNT_ID + " = ?",
                new String[]{Long.toString(accountId)},
                null, null, null);

        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                optionsMap.put(
                        c.getString(c.getColumnIndex("name")),
                        CipherUtil.decryptText(c.getString(c.getColumnIndex("value"))));
                c.moveToNext();
            }
        } finally {
            DbUtils.close(c);
        }

        return optionsMap;
    }
}
