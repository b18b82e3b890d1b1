/*
 * Manages mailbox messages: it stores and reads them through the messages, headers and
 * thread-reference DAOs, mostly inside SQLite transactions, and hands network work to a background
 * mail service as Android Messenger messages whose replies reach caller handlers through protocol
 * adapters. Deleting messages, changing their flags and saving drafts change the local database
 * first, then queue a background task and request a sync with the server. Outgoing messages are
 * checked, saved with copied attachment files and with headers that record the send type and the
 * source message, and then posted for sending. Account colors for messages are cached per message
 * id in memory.
 */
package com.lanrinix.mail.service;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanrinix.mail.R;
import com.lanrinix.mail.db.dao.MailHeadersDao;
import com.lanrinix.mail.db.dao.MailMessagesDAO;
import com.lanrinix.mail.db.dao.MailThreadReferencesDAO;
import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBox2OutgoingMessageConverter;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailMessageContentData;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MailThread;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.model.OutgoingMessageBuilder;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.model.ThreadMessagesOrderType;
import com.lanrinix.mail.service.background.BackgroundServicesManager;
import com.lanrinix.mail.service.background.service.BackgroundMailServiceContract;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.IllegalMailMessageFormat;
import com.lanrinix.mail.service.exception.MailEntityNotFoundException;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.transport.TransportProvider;
import com.lanrinix.mail.transport.receiver.AttachmentContentLoader;
import com.lanrinix.mail.transport.receiver.MailMessageFlag;
import com.lanrinix.mail.transport.receiver.ReceiverTransport;
import com.lanrinix.mail.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The persist, find, drop, isNew and startTransaction calls and the dao field used here are
 * inherited from the generic entity service.
 */
public class MailMessagesService extends AbstractEntityService<MailBoxMessage> {

    /**
     * {0} is the outgoing message's toString and {1} the field label ("From", "To" or "Source
     * Message"), as used by validateMessage.
     */
    private static final String ERR_MESSAGE_FORMAT = "Unable to send mail message {0}. Mail Message \"{1}\" field is empty.";
    /**
     * {0} is the name of the missing field; checkFields and saveReceivedMessage use it.
     */
    private static final String ERR_MISSING_FIELD_VALUE = "Mail Message cannot be persisted. \"{0}\" field value is mandatory and is undefined in given object.";
    private static final String TAG = MailMessagesService.class.getName();

    private final TransportProvider transportProvider;
    private final MailAccountsService accountsService;
    private final MailContactsService contactsService;
    private final MailThreadsService threadsService;
    private final MailFoldersService folderService;
    private final MailAttachmentService attachmentService;
    private final MailClientFilesManager filesManager;
    private final BackgroundServicesManager backgroundServicesManager;
    private final BackgroundTasksService backgroundTasksService;
    private final Resources resources;
    private final MailHeadersDao headersDao;
    private final MailThreadReferencesDAO referencesDao;

    /**
     * Filled only by getAccountColor, and only when an account was found; nothing in this class
     * removes entries.
     */
    private final Map<Long, Integer> accountColorsByMessageId = new HashMap<Long, Integer>();

    public MailMessagesService(MailMessagesDAO mailMessagesDao, MailHeadersDao headersDao, MailThreadReferencesDAO referencesDao, MailAccountsService accountsService,
                               MailContactsService contactsService, MailThreadsService threadsService, MailFoldersService folderService,
                               BackgroundTasksService backgroundTasksService, MailAttachmentService attachmentService, TransportProvider transportProvider,
                               MailClientFilesManager filesManager, BackgroundServicesManager backgroundServicesManager, Resources resources) {
        // The base class keeps the messages DAO; getDao casts it back to MailMessagesDAO, which
        // holds because this constructor is the one that sets it.
        super(mailMessagesDao);
        this.accountsService = accountsService;
        this.contactsService = contactsService;
        this.threadsService = threadsService;
        this.folderService = folderService;
        this.attachmentService = attachmentService;
        this.transportProvider = transportProvider;
        this.filesManager = filesManager;
        this.backgroundServicesManager = backgroundServicesManager;
        this.backgroundTasksService = backgroundTasksService;
        this.resources = resources;
        this.headersDao = headersDao;
        this.referencesDao = referencesDao;
    }

    @Override
    protected void checkFields(MailBoxMessage msg) throws IllegalArgumentException {
        // The checks run in a fixed order and only the first failure is reported. A message with
        // both a null subject and a null timestamp throws with "subject". A folderId of 0 passes,
        // since only negative ids fail, and a null thread is allowed; only a thread with a
        // negative id fails.
        String errAttrName = null;
        if (msg.getBody() == null) {
            errAttrName = "body";
        } else if (msg.getFolderId() < 0) {
            errAttrName = "folderId";
        } else if (msg.getFrom() == null) {
            errAttrName = "from";
        } else if (msg.getMailThread() != null && msg.getMailThread().getId() < 0) {
            errAttrName = "mailThread";
        } else if (msg.getMimeType() == null) {
            errAttrName = "mimeType";
        } else if (msg.getSubject() == null) {
            errAttrName = "subject";
        } else if (msg.getTimestamp() == null) {
            errAttrName = "timestamp";
        }
        if (errAttrName != null) {
            throw new IllegalArgumentException(MessageFormat.format(ERR_MISSING_FIELD_VALUE, errAttrName));
        }
    }

    @Override
    protected MailBoxMessage performPersistTransaction(MailBoxMessage entityToPersist) throws MailEntityNotFoundException {

        //first save the From and To structures if not already saved
        entityToPersist.setFrom(contactsService.mergeAndSaveContact(entityToPersist.getFrom()));
        // ListIterator.set puts each merged recipient back into the message's own list, so the
        // recipient bindings written below use the saved instances.
        for (ListIterator<MailRecipient> iter = entityToPersist.getRecipients().listIterator(); iter.hasNext(); ) {
            MailRecipient recipient = iter.next();
            // mergeAndSaveContact's result is cast back to MailRecipient so that it can replace
            // the list element.
            recipient = (MailRecipient) contactsService.mergeAndSaveContact(recipient);
            iter.set(recipient);
        }

        MailBoxMessage persistedMailMessage = super.performPersistTransaction(entityToPersist);
        // The recipient bindings need the id assigned by the persist above, so they can only be
        // written after it.
        getDao().persistMessageToRecepientBindings(persistedMailMessage);
        return persistedMailMessage;
    }

    public MailBoxMessage saveReceivedMessage(MailBoxMessage entityToPersist, Headers messageHeaders, ThreadMessageReferenceInfo refInfo) {
        // Checked before the transaction starts, so a missing headers object writes nothing.
        if (messageHeaders == null) {
            throw new IllegalArgumentException(MessageFormat.format(ERR_MISSING_FIELD_VALUE, "headers"));
        }
        SQLiteDatabase db = startTransaction();
        MailBoxMessage persistedMailMessage = null;
        try {
            // All writes share one transaction: if any step throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back the message, its headers and its references
            // together.
            persistedMailMessage = performPersistTransaction(entityToPersist);
            // A received message starts with a null full body; setMessageContent writes the real
            // one once the content is fetched.
            getDao().setFullBody(persistedMailMessage.getId(), null);
            headersDao.persistHeaders(persistedMailMessage.getId(), messageHeaders);
            if (persistedMailMessage.getMailThread() != null) {
                // The reference info only gets its thread id here, from the persisted message,
                // before the references are stored.
                refInfo.setThreadId(persistedMailMessage.getMailThread().getId());
                referencesDao.persistThreadReferences(refInfo);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return persistedMailMessage;
    }


    public Collection<MailBoxMessage> getNotLoadedMessages(long folderId) {
        return getDao().getNotLoadedMessages(folderId);
    }

    /**
     * The local id is found from the folder and server uid. Ids of zero or less are ignored, and
     * so is content that is already loaded, so a repeated delivery does not overwrite stored
     * content.
     */
    public void setMessageContent(long folderId, long messageUid, MailMessageContentData content) {
        long messageId = getMessageId(folderId, messageUid);
        if (messageId > 0 && !isContentLoaded(messageId)) {
            MailBoxMessage mailMessage = this.find(messageId);
            setMessageContent(mailMessage, content);
        }
    }

    /**
     * The short incut text goes into the message body and the full text into the separate
     * full-body store. The message is persisted first so that its id exists before the attachments
     * are bound to it.
     */
    private void setMessageContent(MailBoxMessage mailMessage, MailMessageContentData content) {
        mailMessage.setBody(content.getIncutText());
        mailMessage.setAttachments(content.getAttachments());
        mailMessage.setMimeType(content.getMimeType());
        mailMessage.setNotInlineAttachmentsCount(content.getMailAttachmentCount());

        this.persist(mailMessage);
        Collection<MailAttachment> attachments = mailMessage.getAttachments();
        attachments = this.updateMessageIdForAttachments(attachments, mailMessage.getId());
        attachmentService.persistCollection(attachments);
        getDao().setFullBody(mailMessage.getId(), content.getBodyText());
    }

    public boolean isContentLoaded(long id) {
        boolean ret;
        // Ids of zero or less count as loaded without a query.
        if (id <= 0) ret = true;
        else {
            ret = getDao().isContentLoaded(id);
        }
        return ret;
    }

    /**
     * Asynchronous: it posts MSG_IN_LOAD_CONTENT with the message id, and the background service's
     * reply is routed through the adapter handler to asyncCallback. A failure to post is thrown as
     * RemoteException.
     */
    public void loadContent(long id, LoadMailMessageContentHandler asyncCallback) throws RemoteException {
        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_LOAD_CONTENT);
        msg.replyTo = new Messenger(new LoadMailContentProtocolAdatpter(asyncCallback));
        Bundle args = new Bundle(1);
        args.putLong(BackgroundMailServiceContract.ARG_MSG_ID, id);
        msg.setData(args);
        backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
    }

    public Headers getHeaders(long messageId) {
        return headersDao.getHeaders(messageId);
    }

    private MailMessagesDAO getDao() {
        return (MailMessagesDAO) dao;

    }

    @Override
    protected int performDropTransaction(long id) {
        MailBoxMessage mailMessage = find(id);
        int ret = 0;
        if (mailMessage != null) {
            Collection<MailAttachment> attachments = attachmentService.getAttachmentsForMessage(mailMessage);
            eraseStoredFiles(attachments);
            ret = super.performDropTransaction(id);
            threadsService.processMessageDrop(mailMessage);
        }

        return ret;
    }

    /**
     * Only attachments with a uri have a stored file to delete; the file is removed by the uri's
     * path.
     */
    private void eraseStoredFiles(Collection<MailAttachment> attachments) {
        for (MailAttachment mailAttachment : attachments) {
            Uri uri = mailAttachment.getUri();
            if (uri != null) {
                filesManager.deleteFileAtPath(uri.getPath());
            }
        }
    }

    public List<MailBoxMessage> findThreadMessages(long threadId, ThreadMessagesOrderType orderType) {

        // An unknown thread gives an empty immutable list, so callers must not add to the result.
        MailThread thread = threadsService.find(threadId);
        if (thread == null) {
            return Collections.emptyList();
        } else {
            // At most two folders are searched: the account's inbox and, if it exists, its sent
            // folder.
            Collection<Long> folderIds = new ArrayList<Long>(2);

            // The inbox is required here; unlike the sent folder, its lookup result is used
            // without a null check.
            MailFolder inboxFolder = folderService.getFolderByKind(MailFolder.Kind.INBOX, thread.getAccountId());
            folderIds.add(inboxFolder.getId());

            MailFolder sentFolder = folderService.getFolderByKind(MailFolder.Kind.SENT, thread.getAccountId());
            if (sentFolder != null) {
                folderIds.add(sentFolder.getId());
            }

            return getDao().findThreadMessages(threadId, orderType, folderIds);
        }
    }

    public void receiveMessages(long folderId, ReceiveMailHandler resultHandler) throws RemoteException {
        // -1 is passed as fromId when the caller gives no starting point.
        this.receiveMessages(folderId, -1, resultHandler);
    }

    public void receiveMessages(long folderId, long fromId, ReceiveMailHandler resultHandler) throws RemoteException {
        // Posts MSG_IN_CHECK_MAIL with the folder and starting id; results come back through the
        // adapter to resultHandler.
        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_CHECK_MAIL);
        msg.replyTo = new Messenger(new ReceiveMailProtocolAdapter(resultHandler));
        Bundle args = new Bundle(2);
        args.putLong(BackgroundMailServiceContract.ARG_FOLDER_ID, folderId);
        args.putLong(BackgroundMailServiceContract.ARG_FROM_ID, fromId);
        msg.setData(args);
        backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
    }


    public MailAttachment loadAttachment(MailAttachment mailAttachment) throws NotEnoughStorageSpaceException {
        // An attachment that is already loaded is returned unchanged after a warning.
        if (attachmentService.isAttachmentLoaded(mailAttachment)) {
            Log.w(TAG, "Attachment is already loaded" + mailAttachment);
        } else {
            mailAttachment.setUri(null);
            MailBoxMessage mailBoxMessage = this.find(mailAttachment.getMessageId());
            // The account options for the transport are found through message, then folder, then
            // account.
            MailFolder mailFolder = this.getMailFoldersService().find(mailBoxMessage.getFolderId());
            Options options = this.getMailAccountsService().getAttributes(mailFolder.getAccountId());
            // The loader writes the downloaded data through filesManager; on a transport failure
            // its partly written content is deleted.
            ContentLoader contentLoader = new AttachmentContentLoader(filesManager, mailAttachment);

            MailAttachment mailAttachmentNew = null;
            ReceiverTransport receiverTransport = null;
            try {
                receiverTransport = transportProvider.getReceiverTransport(options);
                receiverTransport.open();
                receiverTransport.loadAttachments(mailFolder, mailBoxMessage, contentLoader);
                // The attachment is persisted only after loadAttachments returns without an
                // exception.
                mailAttachmentNew = this.attachmentService.persist(mailAttachment);
            } catch (TransportException e) {
                Log.e(TAG, "Attachment are not loaded", e);
                contentLoader.deleteLoadedContent();
            } catch (AuthenticationException e) {
                Log.e(TAG, "AuthenticationException on ReceiverTransport open", e);
            } finally {
                // The transport is null when getReceiverTransport threw, so there is nothing to
                // close. A failure to close is logged, so it cannot hide the result.
                if (receiverTransport != null) {
                    try {
                        receiverTransport.close();
                    } catch (Throwable th) {
                        Log.e(TAG, "ReceiverTransport cannot be closed", th);
                    }
                }
            }
            // This is null when either exception was caught, so callers receive null for a failed
            // load.
            mailAttachment = mailAttachmentNew;
        }
        return mailAttachment;
    }

    public void deleteMessages(long folderToDeleteFromId, Collection<MailBoxMessage> messages, DropMailMessageHandler resultHandler) {
        // A plain delete passes toArchive false to the shared routine.
        this.deleteMessages(folderToDeleteFromId, messages, resultHandler, false);
    }

    public void archiveMessages(long archiveFolderId, Collection<MailBoxMessage> messages, DropMailMessageHandler resultHandler)  {
        // Archiving passes the archive folder id as the folder and toArchive true; the local drop
        // is the same as for a delete.
        this.deleteMessages(archiveFolderId, messages, resultHandler, true);
    }

    private void deleteMessages(long folderId, Collection<MailBoxMessage> messages, DropMailMessageHandler resultHandler, boolean toArchive )  {
        List<Long> messageUidsToServerDelete = new ArrayList<Long>(messages.size());
        // Every message is dropped locally and reported to the handler at once. Only messages with
        // a uid above zero are queued for deletion on the server, and the server sync is requested
        // only when at least one was queued. onMessagesProcessingCompleted is called in every
        // case, even for an empty collection.
        for (MailBoxMessage mailBoxMessage : messages) {
            System.out.println("deleted message " + mailBoxMessage.getUid());
            long messageUid = mailBoxMessage.getUid();
            if (messageUid > 0) {
                messageUidsToServerDelete.add(messageUid);
            }
            drop(mailBoxMessage.getId());
            resultHandler.onMessageDropped(mailBoxMessage.getId());
        }
        if (messageUidsToServerDelete.size() > 0) {
            // The queued uids are copied into a primitive array for the scheduler. For uids 12, 0
            // and 40, only 12 and 40 are queued, giving the array [12, 40].
            long[] uids = new long[messageUidsToServerDelete.size()];
            int idx = 0;
            for (Long messageUid : messageUidsToServerDelete) {
                uids[idx] = messageUid;
                idx++;
            }
            // The task gets both the folder id and the folder's storage path, which is looked up
            // here.
            backgroundTasksService.scheduleMailMessagesDelete(folderId, folderService.find(folderId).getStorageFolderPath(), uids, toArchive);
            syncWithMailServer();
        }
        resultHandler.onMessagesProcessingCompleted();
    }

    public void updateMessagesFlags(long folderId, Collection<MailBoxMessage> messages, MailMessageFlag flag, boolean isSet, UpdateMailMessageFlagHandler resultHandler) {
        // Sized for the case where every message changes.
        Collection<MailBoxMessage> updateList = new ArrayList<MailBoxMessage>(messages.size());
        for (MailBoxMessage mailBoxMessage : messages) {
            boolean wasSet;
            if (MailMessageFlag.SEEN == flag) {
                // wasSet holds the flag's previous value. The message is persisted and queued
                // for the server only when that value differs from isSet, but the handler is told
                // about every message.
                wasSet = mailBoxMessage.isRead();
                mailBoxMessage.setRead(isSet);
            } else if (MailMessageFlag.STARRED == flag) {
                wasSet = mailBoxMessage.isStarred();
                mailBoxMessage.setStarred(isSet);
            } else {
                // The flag is the same for the whole loop, so an unsupported flag throws on the
                // first message, before anything is persisted. With no messages nothing
                // throws.
                throw new IllegalArgumentException(MessageFormat.format("Unsupported message flag {0}", flag.name()));
            }
            // For SEEN with isSet true, a read message A and an unread message B: only B is
            // persisted and queued, while the handler is called for both.
            if (wasSet != isSet) {
                persist(mailBoxMessage);
                updateList.add(mailBoxMessage);
            }
            resultHandler.onMessageFlagUpdated(mailBoxMessage.getId(), flag, isSet);
        }
        if (updateList.size() > 0) {
            // The server update and the sync request happen only if at least one message changed
            // locally.
            backgroundTasksService.scheduleMailMessageFlagUpdate(folderId, updateList, flag, isSet);
            syncWithMailServer();
        }
        resultHandler.onMessagesProcessingCompleted();
    }

    public boolean isMessageExist(long folderId, long messageUid) {
        return getDao().isMessageExist(folderId, messageUid);
    }

    /**
     * Either Boolean may be null; the values are passed to the DAO as given, inside one
     * transaction.
     */
    public void updateMessageAttributes(long folderId, long messageUid, Boolean isSeen, Boolean isFlagged) {
        SQLiteDatabase db = startTransaction();
        try {
            getDao().updateMessageAttributes(folderId, messageUid, isSeen, isFlagged);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * This goes straight to the DAO, not through performDropTransaction, so it does not erase
     * attachment files or notify the thread service. The DAO takes the uid first and the folder id
     * second.
     */
    public void drop(long folderId, long messageUid) {
        SQLiteDatabase db = startTransaction();
        try {
            getDao().drop(messageUid, folderId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Long> getRecentServerIds(long folderId, int limit) {
        return getDao().getRecentServerIds(folderId, limit);
    }

    /**
     * The whole folder is dropped by one DAO call inside one transaction, also bypassing the
     * per-message file and thread handling.
     */
    public void dropAllInFolder(long currentFolderId) {
        SQLiteDatabase db = startTransaction();
        try {
            getDao().dropAll(currentFolderId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

        }
    }

    public Set<MailBoxMessage> findAllInFolder(long folderId) {
        // A filter with only the folder set; its read and starred criteria stay unset.
        MessageFilter filter = new MessageFilter();
        filter.setFolderId(folderId);
        return findAllByFilter(filter);
    }

    public Set<MailBoxMessage> findAllByFilter(MessageFilter filter) {
        return getDao().filterMessages(filter);
    }

    /**
     * Utility method which asserts whether the given {@code message}
     * fits the specified {@code filter }. This method is handy in some scenarios when
     * we need to ignore local database(like in case with remote search) and
     * pass the search result through filter.
     *
     * @param filter  specified filter
     * @param message message for which to assert the filter
     * @return true if message passes the filter.
     */
    public boolean messageFitsFilter(MessageFilter filter, MailBoxMessage message) {
        // Only the folder, read and starred criteria are compared; the contains-text criteria are
        // not checked here. A filter with read set to true rejects an unread message.
        if (filter.getFolderId() != message.getFolderId()) {
            return false;
        }

        if (filter.isRead() != null) {
            if (filter.isRead().booleanValue() != message.isRead()) {
                return false;
            }
        }

        if (filter.isStarred() != null) {
            if (filter.isStarred().booleanValue() != message.isStarred()) {
                return false;
            }
        }

        return true;
    }


    public int getAccountColor(MailBoxMessage mailBoxMessage) {
        // On a cache miss the account is found by scanning the folders of every account. A found
        // color is cached, but the fallback color is not, so messages in folders of unknown
        // accounts rescan on each call.
        Integer color = accountColorsByMessageId.get(mailBoxMessage.getId());
        if (color == null) {
            long folderId = mailBoxMessage.getFolderId();
            MailAccount mailAccount = getAccountContainingFolder(folderId);
            if (mailAccount != null) {
                color = mailAccount.getColor();
                accountColorsByMessageId.put(mailBoxMessage.getId(), color);
            } else {
                //fallback to the default color for the unknown account
                color = resources.getColor(R.color.OneInboxColor);
            }
        }
        return color;
    }

    private MailAccount getAccountContainingFolder(long folderId) {
        // A linear search over the folders of each account; the first account owning the folder
        // wins, and null is returned when none does.
        List<MailAccount> allAccounts = this.accountsService.findAll();
        for (MailAccount account : allAccounts) {
            List<MailFolder> accountFolders = folderService.getAccountFolders(account.getId());
            for (MailFolder mailFolder : accountFolders) {
                if (mailFolder.getId() == folderId) {
                    return account;
                }
            }
        }
        return null;
    }

    protected MailAccountsService getMailAccountsService() {
        return accountsService;
    }

    public long getMessageId(long folderId, long messageUid) {
        return getDao().getMessageId(folderId, messageUid);
    }

    public String getFullBody(long messageId) {
        return getDao().getFullBody(messageId);
    }

    public long getThreadId(long accountId, String globalId, String[] messageRefs, String topic) {
        return referencesDao.getThreadId(accountId, globalId, messageRefs, topic);
    }

    ///////////////// methods related to outgoing messages ///////////////////////

    private Collection<MailAttachment> updateMessageIdForAttachments(Collection<MailAttachment> attachments, long messageId) {
        // Changes the given attachments in place and returns the same collection.
        for (MailAttachment mailAttachment : attachments) {
            mailAttachment.setMessageId(messageId);
        }
        return attachments;
    }

    public OutgoingMailMessage createNewOutgoingMessage(MailAccount fromAccount, long sourceMessageId, OutgoingMailMessage.SendType sendType) {
        // The builder gets the localized reply and forward prefixes and the account's contact as
        // sender before the send type is chosen.
        OutgoingMessageBuilder messageBuilder = new OutgoingMessageBuilder(attachmentService);
        messageBuilder.withRepliedPrefix(resources.getString(R.string.generated_reply_prefix));
        messageBuilder.withForwardedPrefix(resources.getString(R.string.generated_forward_prefix));
        messageBuilder.withFrom(fromAccount.getContact());
        // A source id of zero or less means there is no source message, so any send type except
        // SEND_ONLY throws.
        if (sourceMessageId <= 0) {
            //in this case there's no message to reply to, so the only thing we may do
            //is send the message
            if (sendType == OutgoingMailMessage.SendType.SEND_ONLY) {
                messageBuilder.withSendType(OutgoingMailMessage.SendType.SEND_ONLY);
            } else {
                throw new IllegalArgumentException(MessageFormat.format("Source message not defined for {0} send type", String.valueOf(sendType)));
            }
        } else {
            messageBuilder.withSendType(sendType);
            MailBoxMessage sourceMessage = this.find(sourceMessageId);
            // The source message's stored headers are passed along with it.
            messageBuilder.withSourceMessage(sourceMessage, getHeaders(sourceMessageId));
        }
        // The account signature is added last, after the source message.
        messageBuilder.withSignature(fromAccount.getSignature());
        return messageBuilder.build();
    }

    public RemoteTaskController searchOnServer(MessageFilter filter, SearchMailHandler searchResultHandler) throws RemoteException {
        // The controller's request id is sent with the search so that the background side can
        // connect this search to the returned controller.
        DefaultRemoteTaskController remoteTaskController = new DefaultRemoteTaskController(backgroundServicesManager);

        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_SEARCH_ON_SERVER);
        msg.replyTo = new Messenger(new SearchMailProtocolAdapter(searchResultHandler));
        Bundle args = new Bundle();
        args.putLong(BackgroundMailServiceContract.ARG_FOLDER_ID, filter.getFolderId());
        args.putString(BackgroundMailServiceContract.ARG_REQUEST_ID, remoteTaskController.getRequestId());
        // The read and starred arguments are only added when set, so an unset criterion reaches
        // the service as a missing key, not as false.
        if (filter.isRead() != null) {
            args.putBoolean(BackgroundMailServiceContract.ARG_READ, filter.isRead());
        }

        if (filter.isStarred() != null) {
            args.putBoolean(BackgroundMailServiceContract.ARG_STARRED, filter.isStarred());
        }

        if (filter.getContainsText() != null) {
            args.putString(BackgroundMailServiceContract.ARG_SEARCH_TEXT, filter.getContainsText());
            // Targets are sent as enum ordinals in iteration order, so two targets become an int
            // array of length 2, and the receiving side must decode them with the same
            // ContainsTarget order.
            int[] ordinals = new int[filter.getContainsTextTargets().size()];
            int idx = 0;
            for (MessageFilter.ContainsTarget containsTarget : filter.getContainsTextTargets()) {
                ordinals[idx] = containsTarget.ordinal();
                idx++;
            }
            args.putIntArray(BackgroundMailServiceContract.ARG_SEARCH_TEXT_TARGETS, ordinals);
        }
        msg.setData(args);
        backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
        // Returns as soon as the request is posted; results reach searchResultHandler through the
        // adapter.
        return remoteTaskController;
    }

    public void registerSearchResult(long messageId) {
        getDao().registerSearchResult(messageId);
    }

    public void clearSearchResults() {
        SQLiteDatabase db = startTransaction();
        try {
            getDao().clearSearchResults();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<MailBoxMessage> getRemoteSearchResults() {
        return getDao().getRemoteSearchResults();
    }

    public void updateThreadId(long messageId, long threadId) {
        getDao().updateThreadId(messageId, threadId);
    }

    public void saveAsDraft(MailAccount mailAccount, OutgoingMailMessage draftMessage) throws MailEntityNotFoundException, NotEnoughStorageSpaceException {
        // Without a drafts folder for the account nothing is saved and MailEntityNotFoundException
        // is thrown.
        MailFolder draftsFolder = folderService.getFolderByKind(MailFolder.Kind.DRAFT, mailAccount.getId());
        if (draftsFolder == null) {
            throw new MailEntityNotFoundException(MessageFormat.format("Unable to detect 'Drafts' folder for account {0}", mailAccount.getContact().getPersonal()), mailAccount.getId());
        }
        saveOutgoingMessage(draftMessage, draftsFolder.getId());
        // Scheduled after saveOutgoingMessage so that the draft's persisted id is the one queued.
        backgroundTasksService.scheduleSaveAsDraft(draftMessage.getId());
        syncWithMailServer();
    }


    private void saveOutgoingMessage(OutgoingMailMessage draftMessage, long folderId) throws NotEnoughStorageSpaceException {
        // The folder is set before persisting, so the same routine saves drafts into the drafts
        // folder and sent messages into the outbox.
        draftMessage.setFolderId(folderId);
        Collection<MailAttachment> attachments = draftMessage.getAttachments();
        // Attachments of another message (a forwarded source) are stored as copies, so the source
        // keeps its own rows and files.
        for (MailAttachment mailAttachment : attachments) {
            // Setting the id to -1 makes the attachment new, which is also what storeAttachments
            // checks before copying its file.
            if (mailAttachment.getMessageId() != draftMessage.getId()) {
                mailAttachment.setId(-1);
            }
        }
        // Files are copied before the message is persisted, so the attachment rows saved below
        // point at the stored copies.
        this.storeAttachments(attachments);
        this.persist(draftMessage);
        getDao().setFullBody(draftMessage.getId(), draftMessage.getBody());
        // The attachments get the message id only after persist, when the id exists.
        attachments = this.updateMessageIdForAttachments(attachments, draftMessage.getId());
        attachmentService.persistCollection(attachments);
        // The message's own headers are used if present; otherwise the stored headers for its id
        // are reloaded.
        Headers headers = draftMessage.getHeaders() != null ? draftMessage.getHeaders() : getHeaders(draftMessage.getId());
        // Send-Type and Source-Message-Id are the headers loadOutgoingMessage reads back when a
        // saved message is reopened.
        headers.setHeader("Send-Type", draftMessage.getSendType().name());
        MailBoxMessage sourceMessage = draftMessage.getSourceMessage();
        if (sourceMessage != null) {
            headers.setHeader("Source-Message-Id", Long.toString(sourceMessage.getId()));
        }
        headersDao.persistHeaders(draftMessage.getId(), headers);
    }


    private void storeAttachments(Collection<MailAttachment> attachments) throws NotEnoughStorageSpaceException {
        for (MailAttachment mailAttachment : attachments) {
            final Uri attachmentUri = mailAttachment.getUri();
            if (attachmentUri != null) {
                // Only new attachments with a uri are copied; existing ones keep their stored
                // file.
                if (this.isNew(mailAttachment)) {
                    InputStream attStream = null;
                    try {
                        attStream = filesManager.openInputStreamForUri(attachmentUri);
                        String storedUri = filesManager.storeAttachment(mailAttachment.getName(), attStream);
                        if (storedUri != null) {
                            // The uri is replaced with a file uri of the internal copy. If the
                            // store returns null or the source cannot be found, the original uri
                            // stays and only a warning is logged.
                            mailAttachment.setUri(Uri.fromFile(new File(storedUri)));
                        } else Log.w(TAG, "Attachment was not saved.");
                    } catch (FileNotFoundException err) {
                        Log.w(TAG, "Unable to store attachment to internal directory. Source resource cannot be located.", err);
                    } finally {
                        // The stream is closed whether or not the copy succeeded.
                        IOUtils.closeQuietly(attStream);
                    }
                }
            }
        }
    }

    private void syncWithMailServer() {
        // The reply Messenger wraps a plain Handler, whose default handleMessage does nothing, so
        // any reply is ignored. new Handler() binds to the calling thread's Looper, so the calling
        // thread must have one.
        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_SYNC_WITH_SERVER);
        msg.replyTo = new Messenger(new Handler());
        try {
            backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
        } catch (RemoteException err) {
            Log.w(TAG, "Unable to bind to background service to sync with mail server", err);
        }
    }


    public OutgoingMailMessage loadOutgoingMessage(MailBoxMessage mailBoxMessage) {

        Headers headers = getHeaders(mailBoxMessage.getId());

        // SEND_ONLY is used when the Send-Type header is missing.
        OutgoingMailMessage.SendType sendType = OutgoingMailMessage.SendType.SEND_ONLY;
        String sendTypeStr = headers.getHeader("Send-Type");
        if (sendTypeStr != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no SendType
            // constant.
            sendType = OutgoingMailMessage.SendType.valueOf(sendTypeStr);
        }

        MailBoxMessage sourceMessage = null;
        String sourceMessageIdStr = headers.getHeader("Source-Message-Id");
        if (sourceMessageIdStr != null) {
            // The stored source id is parsed back to a long and used to load the source message.
            long sourceMessageId = Long.valueOf(sourceMessageIdStr);
            sourceMessage = this.find(sourceMessageId);
        }

        MailBox2OutgoingMessageConverter converter =
                new MailBox2OutgoingMessageConverter(mailBoxMessage, headers, sourceMessage, sendType);
        OutgoingMailMessage ret = converter.convert();

        // The attachments are loaded separately for the converted message.
        Collection<MailAttachment> attachments = attachmentService.getAttachmentsForMessage(ret);
        ret.setAttachments(attachments);

        return ret;
    }

    public long getFirstAvailableUid(long currentFolderId, long startingUid) {
        return getDao().getFirstAvailableUid(currentFolderId, startingUid);
    }

    public long getEldestMessageId(long currentFolderId) {
        return getDao().getEldestMessageId(currentFolderId);
    }

    protected MailFoldersService getMailFoldersService() {
        return this.folderService;
    }

    public void sendMessage(OutgoingMailMessage outgoingMessage, SendMailHandler sendMailHandler, long accountId)
            throws IllegalMailMessageFormat, RemoteException, NotEnoughStorageSpaceException {
        // Validation comes first, so an invalid message is neither saved nor posted.
        this.validateMessage(outgoingMessage);
        MailFolder outboxFolder = folderService.getFolderByKind(MailFolder.Kind.OUTBOX, accountId);
        // The message is saved into the account's outbox before the send request, so the
        // background service can read it by the id posted below.
        saveOutgoingMessage(outgoingMessage, outboxFolder.getId());
        //now tell background service to send this message
        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_SEND_MESSAGE);
        msg.replyTo = new Messenger(new SendMailProtocolAdapter(sendMailHandler));
        Bundle args = new Bundle(2);
        args.putLong(BackgroundMailServiceContract.ARG_MSG_ID, outgoingMessage.getId());
        args.putLong(BackgroundMailServiceContract.ARG_FOLDER_ID, outboxFolder.getId());
        msg.setData(args);
        backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
    }

    private void validateMessage(OutgoingMailMessage message) throws IllegalMailMessageFormat {
        // The checks run in order: sender, then at least one recipient, then a source message for
        // any send type other than SEND_ONLY. The first failure is logged and thrown with its own
        // code.
        if (message.getFrom() == null) {
            Log.e(TAG, MessageFormat.format(ERR_MESSAGE_FORMAT, message.toString(), "From"));
            throw new IllegalMailMessageFormat(IllegalMailMessageFormat.CODE_FROM_FIELD_IS_EMPTY);
        }
        if (message.getRecipients() == null || message.getRecipients().isEmpty()) {
            Log.e(TAG, MessageFormat.format(ERR_MESSAGE_FORMAT, message.toString(), "To"));
            throw new IllegalMailMessageFormat(IllegalMailMessageFormat.CODE_TO_FIELD_IS_EMPTY);
        }
        if (message.getSourceMessage() == null && message.getSendType() != (OutgoingMailMessage.SendType.SEND_ONLY)) {
            Log.e(TAG, MessageFormat.format(ERR_MESSAGE_FORMAT, message.toString(), "Source Message"));
            throw new IllegalMailMessageFormat(IllegalMailMessageFormat.CODE_NO_SOURCE_MESSAGE);
        }
        Log.d(TAG, "Message was successfully validated.");
    }

    public void fetchLastUpdateTimestamp(LastUpdateTimeHandler lastUpdateTimeHandler) throws RemoteException {
        // The request carries no arguments; the timestamp comes back through the adapter to
        // lastUpdateTimeHandler.
        Message msg = Message.obtain(null, BackgroundMailServiceContract.MSG_IN_FETCH_LAST_UPDATE_TIME);
        msg.replyTo = new Messenger(new LastUpdateTimeProtocolAdapter(lastUpdateTimeHandler));
        backgroundServicesManager.getMailReceiverBinding().postMessage(msg);
    }
}
