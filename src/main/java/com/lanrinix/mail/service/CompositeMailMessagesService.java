/*
 * Serves the composite folder ids for drafts, inbox, sent, starred and trash by running each
 * request against every account's real folder of the same kind. Listing and filtering merge the
 * parent's per-folder results, sort them with the timestamp comparator and return them in that
 * order. A composite refresh starts one parent receive per real folder with this object as the
 * handler. The ReceiveMailHandler callbacks then pass events on to the client's handler and count
 * completions, so the client sees a single completion. The client handler and the pending count
 * are fields, so a composite refresh started before the previous one finishes replaces both.
 */
package com.lanrinix.mail.service;

import android.content.res.Resources;
import android.os.RemoteException;

import com.lanrinix.mail.db.dao.MailHeadersDao;
import com.lanrinix.mail.db.dao.MailMessagesDAO;
import com.lanrinix.mail.db.dao.MailThreadReferencesDAO;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailBoxMessageTimestampComparator;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.service.background.BackgroundServicesManager;
import com.lanrinix.mail.transport.TransportProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CompositeMailMessagesService extends MailMessagesService implements ReceiveMailHandler {

    /**
     * Handler of the most recent composite refresh. It is null until the first one, and
     * non-composite refreshes never set it.
     */
    private ReceiveMailHandler clientReceiveMailHandler;
    /**
     * Folder refreshes of the current composite refresh that have not yet reported completion.
     */
    private int numberOfRefreshRequests = 0;

    public CompositeMailMessagesService(MailMessagesDAO messagesDao, MailHeadersDao headersDAO,
                                        MailThreadReferencesDAO threadReferencesDao,
                                        MailAccountsService mailAccountsService,MailContactsService mailContactsService,
                                        MailThreadsService mailThreadsService, MailFoldersService mailFoldersService,
                                        BackgroundTasksService tasksService,MailAttachmentService mailAttachmentService,
                                        TransportProvider transportProvider,MailClientFilesManager filesManager,
                                        BackgroundServicesManager backgroundServicesManager, Resources resources) {
        super(messagesDao, headersDAO, threadReferencesDao,
                mailAccountsService, mailContactsService, mailThreadsService,
                mailFoldersService, tasksService, mailAttachmentService,
                transportProvider, filesManager, backgroundServicesManager, resources);
    }

    @Override
    public Set<MailBoxMessage> findAllByFilter(MessageFilter filter) {
        Set<MailBoxMessage> messages;
        if (checkCompositeFolder(filter.getFolderId())) {
            MailFolder compositeFolder = getMailFoldersService().find(filter.getFolderId());
            messages = findAllByFilterInCompositeFolder(filter, compositeFolder.getKind());
        } else {
            messages = super.findAllByFilter(filter);
        }
        return messages;
    }

    /**
     * Each real folder gets a fresh filter carrying over only the text, text targets, read and
     * starred criteria from the caller's filter, with its own folder id in place of the composite
     * one.
     */
    private Set<MailBoxMessage> findAllByFilterInCompositeFolder(MessageFilter filter, MailFolder.Kind kind) {

        List<MailBoxMessage> messages = new ArrayList<MailBoxMessage>();
        List<MailFolder> folders = getMailFoldersByKind(kind);
        for (MailFolder curFolder : folders) {
            if (curFolder != null) {
                MessageFilter realFilter = new MessageFilter();
                realFilter.setContainsText(filter.getContainsText());
                realFilter.setContainsTextTargets(filter.getContainsTextTargets());
                realFilter.setRead(filter.isRead());
                realFilter.setStarred(filter.isStarred());
                realFilter.setFolderId(curFolder.getId());
                messages.addAll(super.findAllByFilter(realFilter));

            }
        }
        // Sorting the list and then copying it into a LinkedHashSet keeps the sorted order and
        // drops duplicates by equals.
        Collections.sort(messages, new MailBoxMessageTimestampComparator());
        return new LinkedHashSet<MailBoxMessage>(messages);
    }

    /**
     * Returns at most one folder per account; accounts with no folder of this kind are left out.
     */
    private List<MailFolder> getMailFoldersByKind(MailFolder.Kind kind) {
        List<MailFolder> folders = new ArrayList<MailFolder>();
        List<MailAccount> accounts = getMailAccountsService().findAll();
        for (MailAccount curAccount : accounts) {
            MailFolder folder = getMailFoldersService().getFolderByKind(kind, curAccount.getId());
            if (folder != null) {
                folders.add(folder);
            }
        }
        return folders;
    }

    @Override
    public Set<MailBoxMessage> findAllInFolder(long folderId) {
        Set<MailBoxMessage> messages;
        if (checkCompositeFolder(folderId)) {
            MailFolder compositeFolder = getMailFoldersService().find(folderId);
            messages = findAllInCompositeFolder(compositeFolder.getKind());
        } else {
            messages = super.findAllInFolder(folderId);
        }
        return messages;
    }

    /**
     * Same merge as the filtered variant, but takes every message in each real folder.
     */
    private Set<MailBoxMessage> findAllInCompositeFolder(MailFolder.Kind kind) {
        List<MailBoxMessage> messages = new ArrayList<MailBoxMessage>();
        List<MailFolder> folders = getMailFoldersByKind(kind);
        for (MailFolder curFolder : folders) {
            if (curFolder != null) {
                messages.addAll(super.findAllInFolder(curFolder.getId()));
            }
        }
        Collections.sort(messages, new MailBoxMessageTimestampComparator());
        return new LinkedHashSet<MailBoxMessage>(messages);
    }

    /**
     * Five ids are recognised here; the composite outbox id is not among them, so it goes to the
     * parent's handling.
     */
    private boolean checkCompositeFolder(long folderId) {
        return folderId == MailFolder.COMPOSITE_DRAFTS_ID ||
                folderId == MailFolder.COMPOSITE_INBOX_ID ||
                folderId == MailFolder.COMPOSITE_SENT_ID ||
                folderId == MailFolder.COMPOSITE_STARRED_ID ||
                folderId == MailFolder.COMPOSITE_TRASH_ID;
    }

    /**
     * For a composite filter, a message fits when its real folder has the composite folder's kind
     * and the read and starred values match where the filter sets them; null means either value.
     * Text criteria are not checked in this branch.
     */
    @Override
    public boolean messageFitsFilter(MessageFilter messageFilter, MailBoxMessage message) {
        boolean result;
        if (checkCompositeFolder(messageFilter.getFolderId())) {
            MailFolder compositeFolder = getMailFoldersService().find(messageFilter.getFolderId());
            MailFolder realFolder = getMailFoldersService().find(message.getFolderId());
            result = compositeFolder.getKind() == realFolder.getKind() &&
                    (messageFilter.isRead() == null || messageFilter.isRead() == message.isRead()) &&
                    (messageFilter.isStarred() == null || messageFilter.isStarred() == message.isStarred());
        } else {
            result = super.messageFitsFilter(messageFilter, message);
        }
        return result;
    }

    /**
     * -1 asks for no lower bound on server ids.
     */
    @Override
    public void receiveMessages(long folderId, ReceiveMailHandler resultHandler) throws RemoteException {
        receiveMessages(folderId, -1, resultHandler);
    }

    /**
     * The client handler is stored and this object is passed to each parent call, so every
     * folder's events come back through the callbacks below.
     */
    @Override
    public void receiveMessages(long folderId, long beforeServerId, ReceiveMailHandler resultHandler) throws RemoteException {
        if (checkCompositeFolder(folderId)) {
            clientReceiveMailHandler = resultHandler;
            MailFolder compositeFolder = getMailFoldersService().find(folderId);
            List<MailFolder> folders = getMailFoldersByKind(compositeFolder.getKind());
            // The client hears of completion only once every folder has completed; with no folders
            // nothing is requested and completion follows at once.
            numberOfRefreshRequests = folders.size();
            if (folders.isEmpty()) {
                resultHandler.onMessagesProcessingCompleted();
            }
            for (MailFolder curFolder : folders) {
                long lastMessageId = -1;
                // The caller's beforeServerId only switches paging on. Each folder is then bounded
                // by its own eldest message id, so with beforeServerId 0 every folder fetches
                // messages older than its own eldest.
                if (beforeServerId >= 0) {
                    lastMessageId = getEldestMessageId(curFolder.getId());
                }
                super.receiveMessages(curFolder.getId(), lastMessageId, this);
            }
        } else {
            super.receiveMessages(folderId, beforeServerId, resultHandler);
        }
    }

    /**
     * Every relay callback drops the event while no composite refresh has set a client handler.
     */
    @Override
    public void onMessageDropped(long messageId) {
        if (clientReceiveMailHandler != null) {
            clientReceiveMailHandler.onMessageDropped(messageId);
        }
    }

    @Override
    public void onMessageProcessError(long uid, String errDescription, int errCode) {
        if (clientReceiveMailHandler != null) {
            // The pending count stays: the folder still reports its completion after this error.
            clientReceiveMailHandler.onMessageProcessError(uid, errDescription, errCode);
        }
    }

    /**
     * With three folders the count goes 3, 2, 1, 0 and only the third completion reaches the
     * client. After a general error has reset the count to 0, any later completion is passed on at
     * once.
     */
    @Override
    public void onMessagesProcessingCompleted() {
        numberOfRefreshRequests--;
        if (clientReceiveMailHandler != null && numberOfRefreshRequests <= 0) {
            clientReceiveMailHandler.onMessagesProcessingCompleted();
        }
    }

    /**
     * The count is reset so that the first completion after the error is passed on.
     */
    @Override
    public void onGeneralError(int errCode) {
        if (clientReceiveMailHandler != null) {
            numberOfRefreshRequests = 0;
            clientReceiveMailHandler.onGeneralError(errCode);
        }
    }

    @Override
    public void onMessageUpdated(long uid, boolean read, boolean starred) {
        if (clientReceiveMailHandler != null) {
            clientReceiveMailHandler.onMessageUpdated(uid, read, starred);
        }
    }

    @Override
    public void onMessageCreated(long uid) {
        if (clientReceiveMailHandler != null) {
            clientReceiveMailHandler.onMessageCreated(uid);
        }
    }

    /**
     * The cast requires the constructor's folders service to be a CompositeMailFoldersService,
     * otherwise this throws ClassCastException.
     */
    @Override
    protected CompositeMailFoldersService getMailFoldersService() {
        return (CompositeMailFoldersService) super.getMailFoldersService();
    }

    @Override
    public void onMessageDataLoaded(long msgId) {
        if (clientReceiveMailHandler != null) {
            clientReceiveMailHandler.onMessageDataLoaded(msgId);
        }
    }
}
