/*
 * Manages mail folder records. Folders are checked for required fields through the inherited
 * checkFields hook before they are persisted. Local lookups and bulk persistence go to the folders
 * DAO. The server's folder list is fetched through a receiver transport built from the account's
 * stored options, and message counts come from the messages DAO.
 */
package com.lanrinix.mail.service;

import com.lanrinix.mail.db.dao.MailFoldersDAO;
import com.lanrinix.mail.db.dao.MailMessagesDAO;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.TransportProvider;
import com.lanrinix.mail.transport.receiver.ReceiverTransport;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class MailFoldersService extends AbstractEntityService<MailFolder> {
    
    /**
     * MessageFormat fills {0} with the field name chosen in checkFields.
     */
    private static final String ERR_MISSING_FIELD_VALUE = 
            "Folder cannot be persisted. \"{0}\" field value is mandatory " + 
            "and is null in given object.";

    /**
     * Each server fetch gets its own receiver transport from this provider.
     */
    private final TransportProvider transportProvider;
    /**
     * Used only to count the messages in a folder.
     */
    private final MailMessagesDAO messagesDao;

    public MailFoldersService(MailFoldersDAO dao, MailMessagesDAO messagesDao, TransportProvider transportProvider) {
        super(dao);
        this.transportProvider = transportProvider;
        this.messagesDao = messagesDao;
    }

    @Override
    protected void checkFields(MailFolder entity) throws IllegalArgumentException {
        // Fields are checked in a fixed order and only the first failure is reported. For example,
        // a folder with a null name and a null kind is reported as "name". accountId fails only
        // when negative, so an id of 0 passes.
        String missingAttributeName = null;
        if (entity.getName() == null) {
            missingAttributeName = "name";
        } else if (entity.getAccountId() < 0) {
            missingAttributeName = "accountId";
        } else if(entity.getKind() == null) {
            missingAttributeName = "folderKind";
        }
        if (missingAttributeName != null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    ERR_MISSING_FIELD_VALUE, missingAttributeName));
        }
    }
    
    /**
     * The cast holds because the constructor hands a MailFoldersDAO to the superclass.
     */
    private MailFoldersDAO getDao() {
        return (MailFoldersDAO) dao;
    }
    
    public List<MailFolder> getAccountFolders(long accountId) {
        return getDao().getAccountFolders(accountId);
    }
    
    public MailFolder getFolderByKind(MailFolder.Kind folderKind, long accountId) {
        return getDao().getFolder(folderKind, accountId);
    }
    
    public MailFolder getSiblingFolderByKind(MailFolder.Kind folderKind, long siblingFolderId) {
        return getDao().getSiblingFolderByKind(folderKind, siblingFolderId);
    }
    
    public int persistFolders(long accountId, Collection<MailFolder> mailFolders) {
        return getDao().persistFolders(accountId, mailFolders);
    }

    /**
     * Fetches folders of given account from mail server.
     * 
     * @param account {@link MailAccount} to fetch
     * @return list of {@link MailFolder} entities.
     */
    public Collection<MailFolder> fetchAccountFolders(MailAccount account) throws AuthenticationException, TransportException {
        // The account's stored options are looked up by id through the ServiceProvider singleton
        // and passed to the overload that talks to the server.
        return fetchAccountFolders(
                ServiceProvider.getInstance().getMailAccountsService().getAttributes(account.getId()));
    }

    /**
     * Fetches folders from mail server using given account options.
     * 
     * @param accountOptions {@link Options} of the account to fetch
     * @return list of {@link MailFolder} entities.
     */
    Collection<MailFolder> fetchAccountFolders(Options accountOptions)
            throws AuthenticationException, TransportException {
        // A fresh transport is built from the options on each call, so no connection is shared
        // between calls.
        ReceiverTransport receiverTransport = transportProvider.getReceiverTransport(accountOptions);
        try {
            receiverTransport.open();
            return receiverTransport.fetchFolders();
        } finally {
            // Closing in finally releases the transport when open or fetchFolders throws. It also
            // runs when open itself failed.
            receiverTransport.close();
        }
    }
    
    /**
     * Returns number of messages in the given folder.
     * 
     * @param folder
     * @return number of messages in the given folder, 0 if folder is <code>null</code>.
     */
    public long getNumberOfMessages(MailFolder folder) {
        // A null folder returns 0 without touching the DAO. The second argument is true only for
        // INBOX folders, so the DAO can count inbox messages differently from other kinds.
        return folder == null ? 0 : messagesDao.getNumberOfMessages(
                folder.getId(), MailFolder.Kind.INBOX == folder.getKind());
    }
}
