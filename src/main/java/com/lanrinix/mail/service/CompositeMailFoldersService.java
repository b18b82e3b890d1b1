/*
 * Adds virtual composite folders, one per folder kind, under account id -5, each standing for
 * every account's folder of that kind. Requests that name account -5 or a composite folder id are
 * answered from a cache of in-memory MailFolder objects that is filled on first use. All other
 * requests go to the parent service. A composite folder's message count is the sum over all
 * accounts returned by the accounts service.
 */
package com.lanrinix.mail.service;

import com.lanrinix.mail.db.dao.MailFoldersDAO;
import com.lanrinix.mail.db.dao.MailMessagesDAO;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.transport.TransportProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeMailFoldersService extends MailFoldersService {


    /**
     * Cache keyed by composite folder id, filled only by getCompositeFolderById and never cleared,
     * so repeated lookups return the same MailFolder instance.
     */
    private final Map<Long, MailFolder> compositeFolders = new HashMap<Long, MailFolder>();
    private final MailAccountsService accountsService;

    public CompositeMailFoldersService(MailAccountsService mailAccountsService,
                                       MailFoldersDAO dao, MailMessagesDAO mailMessagesDao,
                                       TransportProvider transportProvider) {
        super(dao, mailMessagesDao, transportProvider);
        this.accountsService = mailAccountsService;
    }

    @Override
    public MailFolder getFolderByKind(MailFolder.Kind folderKind, long accountId) {
        // -5 is the account id that createCompositeFolderWithKind sets on every composite folder,
        // so this branch answers for the composite account.
        if (accountId == -5L) {
            long id = getCompositeFolderIdWithKind(folderKind);
            return getCompositeFolderById(id);
        }
        return super.getFolderByKind(folderKind, accountId);
    }

    @Override
    public List<MailFolder> getAccountFolders(long accountId) {
        List<MailFolder> folders;
        if (accountId != -5L) {
            folders = super.getAccountFolders(accountId);
        } else {

            //appending items in the order of the account folders
            folders = new ArrayList<MailFolder>();
            // Each kind in the order from getAccountFoldersOrder is mapped to its composite id and
            // taken from the cache, so the list follows that order and reuses the cached
            // instances.
            List<MailFolder.Kind> folderKinds = Arrays.asList(MailFolder.Kind.getAccountFoldersOrder());
            for (MailFolder.Kind kind : folderKinds) {
                long id = getCompositeFolderIdWithKind(kind);
                MailFolder curCompositeFolder = getCompositeFolderById(id);
                folders.add(curCompositeFolder);
            }
        }
        return folders;
    }

    @Override
    public long getNumberOfMessages(MailFolder folder) {
        long numberOfMessages;
        if (folderIsComposite(folder.getId())) {
            numberOfMessages = getNumberOfMessagesInCompositeFolder(folder.getKind());
        } else {
            numberOfMessages = super.getNumberOfMessages(folder);
        }
        return numberOfMessages;
    }

    /**
     * Calls the parent's getFolderByKind and getNumberOfMessages directly, which skips the
     * composite checks in this class's overrides. For example, INBOX folders holding 10 and 4
     * messages in two accounts give 14, and no accounts give 0.
     */
    private long getNumberOfMessagesInCompositeFolder(MailFolder.Kind kind) {
        long msgCount = 0;
        List<MailAccount> accounts = accountsService.findAll();
        for (MailAccount curAcc : accounts) {
            MailFolder curFolder = super.getFolderByKind(kind, curAcc.getId());
            long count = super.getNumberOfMessages(curFolder);
            msgCount += count;
        }
        return msgCount;
    }

    /**
     * Covers six composite ids, including outbox.
     */
    private boolean folderIsComposite(long folderId) {
        return folderId == MailFolder.COMPOSITE_DRAFTS_ID ||
                folderId == MailFolder.COMPOSITE_INBOX_ID ||
                folderId == MailFolder.COMPOSITE_SENT_ID ||
                folderId == MailFolder.COMPOSITE_STARRED_ID ||
                folderId == MailFolder.COMPOSITE_TRASH_ID ||
                folderId == MailFolder.COMPOSITE_OUTBOX_ID;
    }

    @Override
    public MailFolder find(long entityId) {
        if (folderIsComposite(entityId)) {
            return getCompositeFolderById(entityId);
        } else {
            return super.find(entityId);
        }
    }

    /**
     * On a cache miss the kind is worked out from the id, a folder is built for it and stored
     * under that id, so later calls for the same id skip creation.
     */
    private MailFolder getCompositeFolderById(long folderId) {
        MailFolder folder = compositeFolders.get(folderId);
        if (folder == null) {
            final MailFolder.Kind compositeFolderKind = MailFolder.Kind.getCompositeFolderKind(folderId);
            folder = createCompositeFolderWithKind(compositeFolderKind);
            compositeFolders.put(folderId, folder);
        }
        return folder;
    }

    /**
     * Builds a folder that has no storage behind it: account -5, an empty storage path, the kind's
     * string form as its name, and the id mapped back from the kind.
     */
    private MailFolder createCompositeFolderWithKind(MailFolder.Kind kind) {
        MailFolder folder = new MailFolder();
        folder.setAccountId(-5L);
        folder.setStorageFolderPath("");
        folder.setKind(kind);
        folder.setName(String.valueOf(kind));
        folder.setId(getCompositeFolderIdWithKind(kind));
        return folder;
    }

    /**
     * Maps each of the six composite kinds to its id constant; any other kind gives -1.
     */
    private long getCompositeFolderIdWithKind(MailFolder.Kind kind) {
        long folderId;
        switch (kind) {
            case INBOX:
                folderId = MailFolder.COMPOSITE_INBOX_ID;
                break;
            case DRAFT:
                folderId = MailFolder.COMPOSITE_DRAFTS_ID;
                break;
            case SENT:
                folderId = MailFolder.COMPOSITE_SENT_ID;
                break;
            case STARRED:
                folderId = MailFolder.COMPOSITE_STARRED_ID;
                break;
            case TRASH:
                folderId = MailFolder.COMPOSITE_TRASH_ID;
                break;
            case OUTBOX:
                folderId = MailFolder.COMPOSITE_OUTBOX_ID;
                break;
            default:
                folderId = -1;
                break;
        }
        return folderId;
    }
}
