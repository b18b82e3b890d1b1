/*
 * Persists mail accounts in the account table, storing colour, default flag, signature and the id
 * of the linked contact. Reading an account also loads its contact through MailContactsDAO, one
 * extra lookup per account row. The isDefault flag marks the default account, and
 * setDefaultAccountId moves that flag from the current default to a new one.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.model.MailAccount;

import java.util.List;

public class MailAccountsDAO extends AbstractEntityDAO<MailAccount> {

    private static final String TAG = MailAccountsDAO.class.getSimpleName();

    private final MailContactsDAO contactsDao;

    public MailAccountsDAO(DbProvider dbProvider, MailContactsDAO contactsDao) {
        super(dbProvider, "account");
        this.contactsDao = contactsDao;
    }

    @Override
    protected void fillContentValues(MailAccount account, ContentValues values) {
        super.fillContentValues(account, values);
        values.put("color", account.getColor());
        values.put("isDefault", DbUtils.booleanToInt(account.isDefault()));
        values.put("signature", account.getSignature());
        // Only the contact's id is stored, so the account must already have a contact with an id
        // set; a null contact fails here.
        values.put("contactId", account.getContact().getId());
    }

    @Override
    protected void fillEntity(Cursor cursor, MailAccount mailAccount) {
        super.fillEntity(cursor, mailAccount);

        mailAccount.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        mailAccount.setDefault(DbUtils.intToBoolean(
                cursor.getInt(cursor.getColumnIndex("isDefault"))));
        mailAccount.setSignature(
                cursor.getString(cursor.getColumnIndex("signature")));
        mailAccount.setContact(contactsDao.find(cursor.getLong(cursor.getColumnIndex("contactId"))));
    }

    /**
     * Does nothing when id is already the default. Otherwise the old default, if any, is cleared
     * first and the new id is flagged afterwards; one ContentValues serves both updates, its
     * isDefault entry overwritten in between.
     */
    public void setDefaultAccountId(long id) {
        long defaultId = getDefaultAccountId();

        if (defaultId != id) {
            ContentValues values = new ContentValues();

            // reset old default account flag
            if (defaultId >= 0) {
                values.put("isDefault", false);
                update(values, COND_ID, new String[]{Long.toString(defaultId)});
            }

            // mark specified as default
            values.put("isDefault", true);
            update(values, COND_ID, new String[]{Long.toString(id)});
        }
    }

    /**
     * Returns -1 when no account is flagged; when several are, a warning is logged and the first
     * row the query returns wins.
     */
    public long getDefaultAccountId() {
        List<MailAccount> defaultAccounts = findAll(
                DbUtils.getBooleanCondition("isDefault", true), null);

        long id;
        if (defaultAccounts.size() > 0) {
            if (defaultAccounts.size() > 1) {
                Log.w(TAG, "There is detected more than one account");
            }
            id = defaultAccounts.get(0).getId();
        } else {
            id = -1;
        }

        return id;
    }

    public MailAccount getNonDefaultAccount() {
        // Limit "1" makes SQLite return at most one non-default account; with no order given,
        // which one is not fixed.
        List<MailAccount> nonDefaultAccounts = findAll(
                DbUtils.getBooleanCondition("isDefault", false), null, null, "1");

        return nonDefaultAccounts.size() > 0 ? nonDefaultAccounts.get(0) : null;
    }

    @Override
    protected MailAccount createEntityInstance() {
        return new MailAccount();
    }
}
