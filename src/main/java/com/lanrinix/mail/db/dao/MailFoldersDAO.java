/*
 * Maps MailFolder objects to rows of the folder table and keeps an account's stored folders in
 * step with a given collection. fillContentValues and fillEntity add name, storage path, account
 * ID and kind to the base mapping. persistFolders reads the account's current folders, then
 * creates, updates or drops rows so the table matches the collection. getFolder and
 * getSiblingFolderByKind find one folder of a given kind within an account.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.MailClientDbContract.MailFolderEntry;
import com.lanrinix.mail.model.MailFolder;

import java.util.Collection;
import java.util.List;

public class MailFoldersDAO extends AbstractEntityDAO<MailFolder> {
    /**
     * Only folders with a storage path count as an account's folders here, so persistFolders never
     * drops a row whose storageFolderPath is null.
     */
    private static String COND_ACC_ID = MailFolderEntry.ACCOUNT_ID + " = ? AND " + 
            MailFolderEntry.STORAGE_FOLDER_PATH + " IS NOT NULL ";
    private static String COND_KIND = MailFolderEntry.KIND+" = ?";
    private static String COND_ACC_KIND = MailFolderEntry.ACCOUNT_ID + " = ? AND "+COND_KIND;
    
    public MailFoldersDAO(DbProvider provider) {
        super(provider, "folder");
    }

    @Override
    protected void fillContentValues(MailFolder folder, ContentValues values) {
        super.fillContentValues(folder, values);
        values.put("name", folder.getName());
        values.put("storageFolderPath", folder.getStorageFolderPath());
        values.put("accountId", folder.getAccountId());
        // The kind is stored as its ordinal, so reordering or inserting MailFolder.Kind constants
        // changes the meaning of rows already stored.
        values.put("kind", folder.getKind().ordinal());
    }
    
    @Override
    protected void fillEntity(Cursor folderCursor, MailFolder folder) {
        super.fillEntity(folderCursor, folder);
        folder.setName(folderCursor.getString( folderCursor.getColumnIndex("name") ));
        folder.setStorageFolderPath(folderCursor.getString(folderCursor.getColumnIndex("storageFolderPath")));
        folder.setAccountId( folderCursor.getLong( folderCursor.getColumnIndex("accountId") ) );
        int kindIndex = folderCursor.getColumnIndex("kind");
        
        // A stored value outside the range of Kind.values() throws ArrayIndexOutOfBoundsException
        // here.
        folder.setKind(MailFolder.Kind.values()[folderCursor.getInt(kindIndex)]);
    }
    
    public int persistFolders(final long accountId, final Collection<MailFolder> folders) {
        int affectedRowsCount = 0;
        List<MailFolder> existingFolders = getAccountFolders(accountId);
        
        for (MailFolder folder : folders) {
            folder.setAccountId(accountId);
            if (folder.getId() < 0) {
                create(folder);
                affectedRowsCount++;
            } else {
                affectedRowsCount+=update(folder);
                // List.remove uses equals, so a folder escapes the drop loop below only if it
                // equals one loaded from the database; whatever is left in the list was not passed
                // in and is deleted.
                existingFolders.remove(folder);
            }
        }
        
        for (MailFolder existingFolder : existingFolders) {
            drop(existingFolder.getId());
        }
        return affectedRowsCount;
    }
    
    public List<MailFolder> getAccountFolders(long accountId) {
        return findAll(COND_ACC_ID, new String[] { Long.toString(accountId) });
    }
    
    public MailFolder getFolder(MailFolder.Kind folderKind, long accountId){
        List<MailFolder> folders = findAll(COND_ACC_KIND, 
                new String []{String.valueOf(accountId), String.valueOf(folderKind.ordinal())});
        return folders.size() > 0 ? folders.get(0) : null;
    }
    
    public MailFolder getSiblingFolderByKind(MailFolder.Kind folderKind, long siblingFolderId){
        MailFolder siblingFolder = find(siblingFolderId);
        return getFolder(folderKind, siblingFolder.getAccountId());
    }

    @Override
    protected MailFolder createEntityInstance() {
        return new MailFolder();
    }
}
