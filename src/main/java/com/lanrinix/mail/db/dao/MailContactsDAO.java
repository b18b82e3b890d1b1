package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.model.MailContact;

import java.util.List;

/**
 * Data access for the "contact" table. The avatar column is kept out of the selection columns, so
 * it is read and written only through getAvatar and setAvatar.
 */
public class MailContactsDAO extends AbstractEntityDAO<MailContact> {
    /**
     * Leaving out "avatar" keeps the blob from being loaded with every contact.
     */
    private static final String[] SELECTION_COLUMNS  = new String[] { "_id", "personal", "email" };
    /**
     * Both lookups ignore ASCII case. The name is matched with LIKE, so any % or _ in it acts as
     * a wildcard; the email is matched exactly.
     */
    private static final String   COND_SEARCH_BY_EMAIL    = "email = ? COLLATE NOCASE";
    private static final String   COND_SEARCH_BY_PERSONAL = "personal like ?";
    private static final String   COND_ACCOUNT_ID_CONTACT = "contactId = ?";
 
    
    public MailContactsDAO(DbProvider provider) {
        super(provider, "contact");
    }
    
    @Override
    protected void fillContentValues(MailContact contact, ContentValues values) {
        super.fillContentValues(contact, values);
        values.put("email", contact.getEmailAddress());
        values.put("personal", contact.getPersonal());
    }
    
    @Override
    protected void fillEntity(Cursor contactCursor, MailContact contact) {
        super.fillEntity(contactCursor, contact);
        contact.setEmailAddress(contactCursor.getString( contactCursor.getColumnIndex("email") ));
        contact.setPersonal(contactCursor.getString( contactCursor.getColumnIndex("personal") ));
    }

    @Override
    protected String[] getSelectionColumns() {
        return SELECTION_COLUMNS;
    }
    
    /**
     * Returns null when the query yields no cursor or no row matches the ID. The limit "1" caps
     * the read at one row.
     */
    public byte[] getAvatar(long contactId) {
        Cursor resulSet = null;
        try {
            resulSet = getDb().query(tableName, 
                    new String[] { "avatar" }, 
                    COND_ID,
                    new String[] { Long.toString(contactId) },
                    null, 
                    null, 
                    null,
                    "1");
            
            if (resulSet == null) {
                return null;
            }
            
            // On an empty cursor isAfterLast is true, so a missing row gives null instead of a
            // failed getBlob.
            resulSet.moveToFirst();
            return resulSet.isAfterLast() ? 
                    null : resulSet.getBlob(resulSet.getColumnIndex("avatar"));
            
        } finally { 
            DbUtils.close(resulSet);
        }
    }
    
    /**
     * Passing null stores NULL in the avatar column. If no row has this ID, nothing changes and no
     * error is reported.
     */
    public void  setAvatar(byte[] newAvatar, long contactId) {
        ContentValues vaues = new ContentValues(1);
        vaues.put("avatar", newAvatar);
        getDb().update(tableName, vaues, 
                COND_ID,
                new String[] { Long.toString(contactId) });
    }

    @Override
    protected MailContact createEntityInstance() {
        return new MailContact();
    }

    public MailContact findByEmail(String emailAddress) {
        List<MailContact> searchResult = findAll(COND_SEARCH_BY_EMAIL, new String[] { emailAddress });
        // If several contacts match, only the first one in the list is returned.
        return searchResult.isEmpty() ? null : searchResult.get(0);
    }
    
    public MailContact findByPersonal(String personal) {
        List<MailContact> searchResult = findAll(COND_SEARCH_BY_PERSONAL, new String[] { personal });
        return searchResult.isEmpty() ? null : searchResult.get(0);
    }

    /**
     * Looks up whether this contact is stored as primary contact at some account
     * @param contactId ID of contact that is stored as primary contact at account
     * @return the contact ID read from the account row if an account has this contact
     * as primary contact, -1 otherwise
     */
    public long getBoundAccountId(long contactId) {
        Cursor resultSet = null;
        try {
            resultSet = getDb().query("account", 
                    new String[] { "contactId" }, 
                    COND_ACCOUNT_ID_CONTACT, 
                    new String[] { Long.toString(contactId) }, 
                    null, 
                    null, 
                    null, 
                    "1");
            
            // The selected column is contactId, filtered to equal the argument. A hit therefore
            // returns that same ID, not an account ID.
            return resultSet.moveToFirst() ? resultSet.getLong(0) : -1;
        } finally {
            DbUtils.close(resultSet);
        }
    }
    
    /**
     * Says if this contact is auto-generated
     * @return TRUE if is contact is automatically 
     * generated FALSE otherwise
     */
    public boolean isAutoGeneratedContact(long contactId) {
        return getBoundAccountId(contactId)<0;
    }
    
}
