/*
 * Implements the receiving side of an IMAP mail account on top of JavaMail. It builds an IMAP or
 * IMAPS session, lists and classifies folders, downloads headers and flags into a callback, loads
 * bodies and attachments, and changes flags, copies, appends and deletes messages on the server.
 * Each public operation opens the IMAP folder it needs by its stored path, works on it and closes
 * it in a finally block, turning MessagingException into TransportException. Received messages go
 * through a validity checker and then an inner handler that updates flags of known UIDs or parses
 * and creates new local messages. The bodies of the new messages are then loaded, with up to three
 * attempts that reconnect the store.
 */
package com.lanrinix.mail.transport.receiver;

import android.util.Log;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailAttachment;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.Options;
import com.lanrinix.mail.model.OutgoingMailMessage;
import com.lanrinix.mail.model.ParsedMailMessage;
import com.lanrinix.mail.model.ParsedMessageBuilder;
import com.lanrinix.mail.service.ContentLoader;
import com.lanrinix.mail.service.MailClientFilesManager;
import com.lanrinix.mail.service.MessageFilter;
import com.lanrinix.mail.service.background.tasks.AddMessageToFolderCallback;
import com.lanrinix.mail.service.exception.AuthenticationException;
import com.lanrinix.mail.service.exception.NotEnoughStorageSpaceException;
import com.lanrinix.mail.service.exception.TransportException;
import com.lanrinix.mail.service.receiver.ImapMailReceiveOptions;
import com.lanrinix.mail.transport.Encryption;
import com.lanrinix.mail.transport.sender.AbstractMessagingTransport;
import com.lanrinix.mail.transport.sender.MailMessageConvertingUtil;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeMessage;

/**
 * The Store type argument makes the inherited getService() a JavaMail Store, and every folder
 * operation here starts from it.
 */
public class ImapMailReceiverTransport extends AbstractMessagingTransport<Store>
        implements ReceiverTransport {

    static final String TAG = ImapMailReceiverTransport.class.getSimpleName();

    /**
     * Maps IMAP folder attributes to folder kinds. The case-insensitive ordering means a server
     * that sends "\JUNK" or "\junk" matches the same entry. Two attributes share each of the JUNK
     * and STARRED kinds.
     */
    private static final Map<String, MailFolder.Kind> attr2folderKind
            = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Passed to JavaMail as the append buffer size: 524288 bytes (512 KB) for messages uploaded by
     * addMessagesToFolder.
     */
    private static final int IMAP_APPEND_BUFFER_SIZE = 512 * 1024;
    /**
     * Passed to JavaMail as the fetch size: 102400 bytes (100 KB), the chunk size used when
     * message content is read from the server.
     */
    private static final long IMAP_FETCH_SIZE = 100 * 1024;
    /**
     * Given as the upper bound of getMessagesByUID, -1 means "up to the last message in the
     * folder". Given as startServerId to receiveMessages, it falls into the startServerId <= 0
     * branch instead.
     */
    private static final int LAST_UID = -1;
    private static final String DEFAULT_INBOX_NAME = "INBOX";
    /**
     * Total number of tries in loadMessagesContent, counting the first one, before it gives up
     * with a TransportException.
     */
    private static final byte NUM_ATTEMPTS_TO_LOAD_CONTENT = 3;
    /**
     * Volatile because cancel() may be called from a thread other than the one running a receive.
     * It is read at the start of receiveMessages and loadAttachments, and the content extractor is
     * given this transport as well.
     */
    private volatile boolean isCancelled;

    static {
        attr2folderKind.put("\\Archive", MailFolder.Kind.ARCHIVE);
        attr2folderKind.put("\\Inbox", MailFolder.Kind.INBOX);
        attr2folderKind.put("\\Drafts", MailFolder.Kind.DRAFT);
        attr2folderKind.put("\\Flagged", MailFolder.Kind.STARRED);
        attr2folderKind.put("\\Junk", MailFolder.Kind.JUNK);
        attr2folderKind.put("\\Spam", MailFolder.Kind.JUNK);
        attr2folderKind.put("\\Marked", MailFolder.Kind.STARRED);
        attr2folderKind.put("\\Sent", MailFolder.Kind.SENT);
        attr2folderKind.put("\\Trash", MailFolder.Kind.TRASH);

        // These are set as JVM system properties, so they affect MIME parsing for every JavaMail
        // session in the process. Multipart bodies with a wrong boundary parameter or a missing
        // closing boundary are parsed instead of failing.
        System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
        System.setProperty("mail.mime.multipart.ignoremissingendboundary", "true");
    }

    /**
     * Filled by initOptions from the generic Options. It supplies host, port, login, password and
     * encryption to the session and to error messages.
     */
    ImapMailReceiveOptions receiveMailOptions;

    public ImapMailReceiverTransport(Options receiveOptions, MailClientFilesManager filesManager) {
        super("IMAP", receiveOptions, filesManager);
    }

    @Override
    protected void initOptions(Options options) {
        this.receiveMailOptions = new ImapMailReceiveOptions(options);
    }

    @Override
    public void open() throws AuthenticationException, TransportException {
        // Resets the flag so that a cancel() issued during an earlier connection does not block
        // work on the new one.
        isCancelled = false;
        super.open();
    }

    @Override
    protected Store getServiceFromSession(Session session) throws NoSuchProviderException {
        // Session.getStore() with no argument picks the protocol named by mail.store.protocol, so
        // the result is "imap" or "imaps" depending on the encryption chosen in
        // createSessionProperties.
        return mailSession.getStore();
    }

    @Override
    protected AuthenticationException createAuthenticationError(AuthenticationFailedException e) {
        // The server is reported as "host:port". The port is a String, so MessageFormat inserts it
        // as written, with no number formatting.
        return new AuthenticationException(
                receiveMailOptions.getLogin(),
                MessageFormat.format(
                        "{0}:{1}",
                        receiveMailOptions.getHost(),
                        receiveMailOptions.getPort()
                ),
                e
        );
    }

    @Override
    public void receiveMessages(MailFolder mailFolder,
                                MailMessagesReceiveCallback callback,
                                long startServerId,
                                boolean findNewer,
                                int limit)
            throws TransportException, AuthenticationException {

        // Nothing is opened once cancelled. The finally block closes the folder without expunging,
        // even when receiving throws.
        if (!isCancelled()) {
            IMAPFolder folder = null;
            try {
                folder = openImapFolder(mailFolder, Folder.READ_ONLY);
                receiveMessages(mailFolder, folder, callback, startServerId, findNewer, limit);
            } catch (MessagingException ex) {
                throw new TransportException(ex);
            } finally {
                closeImapFolder(folder, false);
            }
        }
    }

    /**
     * Selects the messages to sync and fetches their attributes in one batch. It lets the callback
     * preprocess them, sorts them newest first, then updates or creates each one. Finally it
     * postprocesses them and loads the bodies of the messages that were newly created.
     */
    private void receiveMessages(MailFolder mailFolder, IMAPFolder imapFolder,
                                 MailMessagesReceiveCallback callback,
                                 long startServerId,
                                 boolean findNewer,
                                 int limit)
            throws MessagingException, TransportException {
        try {
            if (isCancelled()) {
                return;
            }
            Message[] messageArray;
            // A startServerId of zero or less, including LAST_UID, means "take the newest messages
            // by sequence number". For example, with 250 messages and a limit of 100, sequence
            // numbers 151 to 250 are requested. With 30 messages and a limit of 100, numbers 1 to
            // 30 are requested.
            if (startServerId <= 0) {
                int total = imapFolder.getMessageCount();
                messageArray = imapFolder.getMessages(
                        total - (total < limit ? total : limit) + 1, total);
            } else {
                Message[] extractedByUIDMessages;
                // The UID range is inclusive, so the message whose UID equals startServerId is
                // fetched again if it still exists, and goes through the update path when the
                // callback already knows it.
                if (findNewer) {
                    extractedByUIDMessages = imapFolder.getMessagesByUID(
                            startServerId,
                            LAST_UID
                    );
                } else {
                    // Older messages are those with UIDs from 1 up to but not including
                    // startServerId. This branch needs startServerId to be at least 2 for the
                    // range to be non-empty.
                    extractedByUIDMessages = imapFolder.getMessagesByUID(
                            1,
                            startServerId - 1
                    );
                }
                if (findNewer) {
                    messageArray = extractedByUIDMessages;
                } else {
                    // Keeps only the last limit entries, which are the highest UIDs below
                    // startServerId. For example, 250 older messages with a limit of 100 give
                    // startIndex 150, and entries 150 to 249 are copied.
                    int total = extractedByUIDMessages.length;
                    int startIndex;
                    if (total < limit) {
                        startIndex = 0;
                    } else {
                        startIndex = total - limit;
                    }
                    messageArray = new IMAPMessage[total < limit ? total : limit];
                    System.arraycopy(extractedByUIDMessages, startIndex,
                            messageArray, 0, messageArray.length);
                }
            }

            // The fetch has to come before preprocessing and sorting, so that UIDs, flags and
            // headers are answered from one batched server round trip instead of one request per
            // message.
            imapFolder.fetch(messageArray, createFetchProfile());
            FolderReceiveHandler receiveHandler = new FolderReceiveHandler(mailFolder.getId(), callback);
            receiveHandler.preprocessMessages(messageArray, imapFolder);
            // Sorting by descending UID makes the newest messages reach the callback first.
            Arrays.sort(messageArray, new UidSorter(imapFolder));
            Collection<MailBoxMessage> newMessages = receiveMessages(imapFolder, messageArray, receiveHandler);
            receiveHandler.postprocessMessages(messageArray, imapFolder);
            // Only messages created in this pass are given to content loading. Messages that were
            // only updated keep their existing content.
            loadMessagesContent(mailFolder, imapFolder, newMessages, callback);
        } finally {
            // The callback is always told that processing ended, including after an early return
            // on cancel or an exception.
            callback.messagesProcessingFinished();
        }
    }

    /**
     * Validates each message and, when possible, repairs it. It then routes the message to update
     * when the callback already knows its UID, or to create otherwise. The created messages are
     * collected in server order for later content loading.
     */
    private Collection<MailBoxMessage> receiveMessages(IMAPFolder imapFolder, Message[] messageArray, MessageReceiveHandler receiveHandler) throws MessagingException {
        MailMessageValidityChecker validityChecker = new MailMessageValidityChecker(filesManager, mailSession);
        Collection<MailBoxMessage> newMessages = new LinkedList<>();
        for (Message message : messageArray) {
            long uid = imapFolder.getUID(message);
            MailMessageValidityChecker.MailMessageValidationResult validationResult
                    = validityChecker.validateMessageAttributes(message);
            Message validMessage = message;
            try {
                // A message with bad attributes is replaced by whatever tryToRestore returns. From
                // there on, that replacement is what the handler and messageProcessed see.
                if (!validationResult.isOk()) {
                    validMessage = validityChecker.tryToRestore(message, validationResult);
                }
                // "Exists" means the callback does not report the UID as new. Those messages only
                // get their read and starred state refreshed.
                if (receiveHandler.isMessageExists(uid)) {
                    receiveHandler.updateMessage(validMessage, uid);
                } else {
                    newMessages.add(
                            receiveHandler.createNewMessage(validMessage, uid)
                    );
                }
            } finally {
                // Each message is handed back to the checker even when restoring or handling
                // throws. If tryToRestore itself throws, the original message is handed back.
                validityChecker.messageProcessed(validMessage);
            }
        }
        return newMessages;
    }

    /**
     * Resolves the folder by its full server path and opens it in the requested mode. The caller
     * must close it with closeImapFolder. Any failure, including a path that cannot be opened, is
     * reported as TransportException with the path in the message.
     */
    private IMAPFolder openImapFolder(MailFolder mailFolder, int openMode) throws TransportException {
        String storageFolderPath = mailFolder.getStorageFolderPath();
        try {
            Log.d(TAG, MessageFormat.format("Opening IMAP folder {0}", storageFolderPath));
            IMAPFolder imapFolder = (IMAPFolder) getService().getFolder(storageFolderPath);
            if (imapFolder == null) {
                throw new TransportException(MessageFormat.format("Unable to open IMAP folder {0}", storageFolderPath));
            }
            // JavaMail's getFolder does not check that the folder exists, so a missing folder only
            // fails here, when it is opened.
            imapFolder.open(openMode);
            Log.d(TAG, MessageFormat.format("Folder {0} is opened!", storageFolderPath));
            return imapFolder;
        } catch (MessagingException ex) {
            throw new TransportException(MessageFormat.format("Unable to open IMAP folder {0}", storageFolderPath), ex);
        }
    }

    /**
     * With isExpunge true, closing removes the messages flagged DELETED on the server. Errors are
     * logged and swallowed, so a call from a finally block cannot hide the exception that is
     * already propagating.
     */
    private void closeImapFolder(IMAPFolder folder, boolean isExpunge) {
        try {
            if (folder != null && folder.isOpen()) {
                Log.d(TAG, MessageFormat.format("Closing IMAP folder {0}", folder.getName()));
                folder.close(isExpunge);
                Log.d(TAG, MessageFormat.format("IMAP folder {0} is closed", folder.getName()));
            }
        } catch (Throwable ex) {
            Log.w(TAG, "Cannot close a folder", ex);
        }
    }

    /**
     * Asks the server, in one FETCH, for the envelope, flags, content type info, all headers,
     * size, UID and the X-Mailer header. Later getters on those messages then avoid extra round
     * trips.
     */
    private FetchProfile createFetchProfile() {
        FetchProfile fetchProfile = new FetchProfile();
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.FLAGS);
        fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
        fetchProfile.add(IMAPFolder.FetchProfileItem.HEADERS);
        fetchProfile.add(IMAPFolder.FetchProfileItem.SIZE);
        fetchProfile.add(UIDFolder.FetchProfileItem.UID);
        fetchProfile.add("X-Mailer");
        return fetchProfile;
    }

    @Override
    protected Session createSession(long timeoutMs) {
        Properties properties = createSessionProperties(timeoutMs);
        // The authenticator reads the login and password from the options each time JavaMail asks,
        // rather than capturing them once.
        Session mailSession = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String login = receiveMailOptions.getLogin();
                String password = receiveMailOptions.getPassword();
                return new PasswordAuthentication(login, password);
            }
        });
        mailSession.setDebug(false);
        return mailSession;
    }

    /**
     * Builds the JavaMail properties for plain IMAP and then adjusts them by encryption. JavaMail
     * reads settings by protocol prefix, so the IMAPS case repeats host, port, timeouts and buffer
     * sizes under "mail.imaps".
     */
    private Properties createSessionProperties(long timeoutMs) {
        Properties properties = new Properties();
        properties.put("mail.store.protocol", "imap");
        String host = receiveMailOptions.getHost();
        properties.put("mail.imap.host", host);
        String port = receiveMailOptions.getPort();
        properties.put("mail.imap.port", port);
        String timeoutStr = Long.toString(timeoutMs);
        properties.put("mail.imap.timeout", timeoutStr);
        properties.put("mail.imap.connectiontimeout", timeoutStr);
        properties.put("mail.imap.connectionpooltimeout", timeoutStr);
        String imapFetchSizeStr = Long.toString(IMAP_FETCH_SIZE);
        properties.put("mail.imap.fetchsize", imapFetchSizeStr);
        String imapAppendBufferSizeStr = Long.toString(IMAP_APPEND_BUFFER_SIZE);
        properties.put("mail.imap.appendbuffersize", imapAppendBufferSizeStr);
        // Lets the base64 decoder skip invalid input instead of throwing while message parts are
        // read.
        properties.put("mail.mime.base64.ignoreerrors", "true");
        Encryption encryption = receiveMailOptions.getEncryption();
        switch (encryption) {
            // TLS upgrades the plain IMAP connection with STARTTLS and checks the server name
            // against its certificate. The AUTHENTICATE PLAIN mechanism is disabled.
            case TLS:
                properties.put("mail.imap.auth.plain.disable", "true");
                properties.put("mail.imap.starttls.enable", "true");
                properties.put("mail.imap.ssl.checkserveridentity", "true");
                break;
            // SSL switches the store protocol to "imaps", so the whole connection is encrypted
            // from the start. Encryption values other than TLS and SSL leave the plain IMAP
            // settings unchanged.
            case SSL:
                properties.put("mail.store.protocol", "imaps");
                properties.put("mail.imaps.host", host);
                properties.put("mail.imaps.port", port);
                properties.put("mail.imaps.socketFactory.port", port);
                properties.put("mail.imaps.timeout", timeoutStr);
                properties.put("mail.imaps.connectiontimeout", timeoutStr);
                properties.put("mail.imaps.connectionpooltimeout", timeoutStr);
                properties.put("mail.imaps.auth.plain.disable", "true");
                properties.put("mail.imaps.fetchsize", imapFetchSizeStr);
                properties.put("mail.imaps.appendbuffersize", imapAppendBufferSizeStr);
                properties.put("mail.imaps.ssl.checkserveridentity", "true");
                break;
        }
        Log.d(TAG, MessageFormat.format(
                "Using SMTP server \"{0}:{1}\" with encryption : \"{2}\"", host, port, encryption.name()));
        return properties;
    }

    @Override
    public Collection<MailAttachment> loadAttachments(MailFolder mailFolder,
                                                      MailBoxMessage localMessage,
                                                      ContentLoader contentLoader)
            throws TransportException, NotEnoughStorageSpaceException {
        // A cancelled transport returns an empty list and contacts neither the server nor the
        // validity checker.
        if (isCancelled()) {
            return Collections.emptyList();
        }
        MailMessageValidityChecker validityChecker = new MailMessageValidityChecker(filesManager, mailSession);
        IMAPFolder imapFolder = null;
        Message message = null;
        try {
            imapFolder = openImapFolder(mailFolder, Folder.READ_ONLY);
            // A null result means that no message with this UID is on the server. It becomes a
            // MessageRemovedException, which the catch block turns into a TransportException.
            message = imapFolder.getMessageByUID(localMessage.getUid());
            if (message == null) {
                throw new MessageRemovedException("No message with uid " + localMessage.getUid() + " on the server");
            }
            // Only the content type is checked here, because that is all the attachment parser
            // depends on.
            MailMessageValidityChecker.MailMessageValidationResult validationResult = validityChecker.validateContentType(message);
            if (!validationResult.isOk()) {
                message = validityChecker.tryToRestore(message, validationResult);
            }
            // tryToRestore can give null when the message cannot be repaired. In that case no
            // attachments are returned instead of failing.
            if (message != null) {
                MailContentParser parser = new MailContentParser(contentLoader);
                MailContentParser.MessageData data = parser.parse(message);
                return data.getAttachments();
            } else {
                return Collections.emptyList();
            }
        } catch (MessagingException ex) {
            throw new TransportException(ex);
        } finally {
            // The message is handed back to the checker and the folder is closed on every path,
            // including when the message is null after a failed restore.
            validityChecker.messageProcessed(message);
            closeImapFolder(imapFolder, false);
        }
    }

    @Override
    public Collection<MailFolder> fetchFolders() throws TransportException {
        Collection<MailFolder> folders = new ArrayList<>();
        try {
            // The store's default folder is the root of the hierarchy. It has to be an IMAPFolder
            // because each listed folder is later cast to IMAPFolder for its attributes.
            Folder defaultFolder = getService().getDefaultFolder();
            if (!(defaultFolder instanceof IMAPFolder)) {
                Log.e(TAG, "Unsupported mail folder type: " + (defaultFolder != null ? defaultFolder.getClass().getName() : "null"));
                throw new TransportException("Default folder is not IMAP folder");
            }

            if ((defaultFolder.getType() & Folder.HOLDS_FOLDERS) != 0) {
                // The "*" pattern matches folders at any depth, so nested folders are returned in
                // a flat array.
                Folder[] folderArray = defaultFolder.list("*");
                for (int i = 0; i < folderArray.length; i++) {
                    Folder folder = folderArray[i];
                    // Folders that can only contain subfolders are skipped, because messages
                    // cannot be synced from them.
                    if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                        MailFolder mailFolder = new MailFolder();
                        mailFolder.setName(folder.getName());
                        // The full name keeps the server's hierarchy path, and openImapFolder
                        // later uses it to reopen the folder. The plain name is only the last path
                        // segment.
                        mailFolder.setStorageFolderPath(folder.getFullName());
                        mailFolder.setKind(getFolderKind((IMAPFolder) folder));
                        folders.add(mailFolder);
                    }
                }
            }
        } catch (MessagingException e) {
            throw new TransportException(e);
        }
        return folders;
    }

    /**
     * Special-use attributes take priority. The folder name is only used when no attribute is
     * recognised, for example a folder called "Archive" without an attribute ends up as OTHER.
     */
    private MailFolder.Kind getFolderKind(IMAPFolder folder) throws MessagingException {
        MailFolder.Kind folderKind = resolveFolderKindByAttribute(folder);
        if (folderKind == null) {
            folderKind = resolveFolderKindByName(folder);
        }
        return folderKind;
    }

    private MailFolder.Kind resolveFolderKindByAttribute(IMAPFolder folder) throws MessagingException {
        MailFolder.Kind folderKind = null;
        String[] attributes = folder.getAttributes();
        // Stops at the first attribute that has a mapping, so the order in which the server lists
        // attributes decides between two recognised ones.
        for (int i = 0; i < attributes.length && folderKind == null; i++) {
            String attribute = attributes[i];
            folderKind = attr2folderKind.get(attribute);
        }
        return folderKind;
    }

    private MailFolder.Kind resolveFolderKindByName(IMAPFolder folder) {
        // Only a name equal to "INBOX", ignoring case, gets the INBOX kind. Every other
        // unrecognised folder is OTHER.
        return folder.getName().equalsIgnoreCase(DEFAULT_INBOX_NAME) ? MailFolder.Kind.INBOX : MailFolder.Kind.OTHER;
    }

    @Override
    public void updateFlag(MailFolder mailFolder,
                           long[] messagesUids,
                           MailMessageFlag flag,
                           boolean flagValue,
                           MailMessageBatchProcessingCallback callback) throws TransportException {
        // Expunging on close is requested only for the DELETED flag, so messages marked deleted
        // are also removed from the server when the folder closes.
        updateFlag(
                mailFolder,
                messagesUids,
                new ImapFlagUpdateOperation(flag.getMessageFlag(), flagValue),
                flag == MailMessageFlag.DELETED,
                callback
        );
    }

    private void updateFlag(MailFolder mailFolder,
                            long[] messagesUids,
                            ImapFlagUpdateOperation flagUpdater,
                            boolean expungeOnClose,
                            MailMessageBatchProcessingCallback callback) throws TransportException {
        IMAPFolder imapFolder = null;
        try {
            imapFolder = openImapFolder(mailFolder, Folder.READ_WRITE);
            // The returned array lines up by index with messagesUids, which is how each message is
            // paired with the UID passed to the updater and the callback.
            Message[] messagesToProcess = imapFolder.getMessagesByUID(messagesUids);
            for (int i = 0; i < messagesToProcess.length; i++) {
                try {
                    long messageUid = messagesUids[i];
                    flagUpdater.performUpdate(messagesToProcess[i], messageUid);
                    callback.messageProcessed(messageUid);
                } catch (MessagingException e) {
                    callback.messageProcessError(e, messagesUids[i]);
                }
            }
        } catch (MessagingException e) {
            throw new TransportException(e);
        } finally {
            // The nested finally makes sure messagesProcessingFinished is called after the folder
            // is closed, whatever happened before.
            try {
                closeImapFolder(imapFolder, expungeOnClose);
            }
            finally {
                callback.messagesProcessingFinished();
            }
        }
    }

    @Override
    public void copyToFolder(MailFolder srcFolder, MailFolder targetFolder,
                             long[] messagesUids,
                             MailMessagesReceiveCallback copyCallback)
            throws TransportException, AuthenticationException {
        IMAPFolder srcImapFolder = null;
        IMAPFolder targetImapFolder = null;
        try {
            // Both folders are opened read-write and closed separately in the finally block, so a
            // failure opening the target still closes the source.
            srcImapFolder = openImapFolder(srcFolder, Folder.READ_WRITE);
            targetImapFolder = openImapFolder(targetFolder, Folder.READ_WRITE);
            // UIDs that are not on the server come back as null entries and are left out of the
            // copy.
            Message[] messagesToCopy = srcImapFolder.getMessagesByUID(messagesUids);
            List<Message> messagesToCopyList = new ArrayList<>(messagesToCopy.length);
            for (Message messageToCopy : messagesToCopy) {
                if (messageToCopy != null) {
                    messagesToCopyList.add(messageToCopy);
                }
            }
            if (messagesToCopyList.size() > 0) {
                // The copy is done by the server, so the message content is not downloaded for it.
                srcImapFolder.copyMessages(messagesToCopyList.toArray(new Message[0]), targetImapFolder);
                // LAST_UID is -1, so this takes the startServerId <= 0 branch. It syncs the newest
                // messagesUids.length messages of the target by sequence number, which is where
                // the copies were added.
                receiveMessages(targetFolder, targetImapFolder, copyCallback, LAST_UID, true, messagesUids.length);
            }
        } catch (MessagingException e) {
            throw new TransportException(e);
        } finally {
            closeImapFolder(srcImapFolder, false);
            closeImapFolder(targetImapFolder, false);
        }
    }

    @Override
    public void search(MailFolder mailFolder,
                       MessageFilter filter,
                       MailMessagesReceiveCallback callback)
            throws TransportException, AuthenticationException {
        IMAPFolder folder = null;
        try {
            folder = openImapFolder(mailFolder, Folder.READ_ONLY);
            search(mailFolder.getId(), folder, callback, filter);
        } catch (MessagingException ex) {
            throw new TransportException(ex);
        } finally {
            closeImapFolder(folder, false);
        }
    }

    private void search(long mailFolderId, IMAPFolder imapFolder,
                        MailMessagesReceiveCallback callback,
                        MessageFilter filter)
            throws MessagingException {
        // The filter is turned into a JavaMail SearchTerm and evaluated on the server. Only the
        // matches are then fetched with the usual profile.
        Message[] messages = imapFolder.search(SearchByFilterTermBuilder.createSearchTerm(filter));
        FetchProfile fetchProfile = createFetchProfile();
        imapFolder.fetch(messages, fetchProfile);
        // Unlike the receive path, the matches are not sorted, preprocessed or postprocessed, and
        // the list of new messages returned here is not used to load content.
        receiveMessages(imapFolder, messages, new FolderReceiveHandler(mailFolderId, callback));
    }

    @Override
    public void cancel() {
        // Only sets the flag. Work already running stops at its next check of isCancelled.
        isCancelled = true;
    }

    @Override
    public void addMessagesToFolder(MailFolder targetFolder,
                                    Collection<OutgoingMailMessage> messages,
                                    AddMessageToFolderCallback callback)
            throws TransportException, AuthenticationException {
        // Opened before the try block, so when opening fails there is no folder to close and the
        // TransportException propagates directly.
        IMAPFolder folder = openImapFolder(targetFolder, Folder.READ_WRITE);
        try {
            Map<Message, OutgoingMailMessage> messagesMap = new HashMap<Message, OutgoingMailMessage>();
            Message[] messagesToAdd = new Message[messages.size()];
            int i = 0;
            MimeMessage mailMessage;
            for (OutgoingMailMessage outgoingMailMessage : messages) {
                // Each outgoing message is converted into a MIME message for this session. The map
                // keeps the link back to the outgoing message so the callback can be given it with
                // its new UID.
                mailMessage = MailMessageConvertingUtil.createMailMessage(
                        outgoingMailMessage, mailSession, filesManager);
                messagesMap.put(mailMessage, outgoingMailMessage);
                messagesToAdd[i] = mailMessage;
                i++;
            }

            // The returned array is aligned by index with messagesToAdd, which is how each new UID
            // is matched back to its outgoing message through messagesMap. A server that returns no
            // UID leaves a null entry, and the message is recorded with uid -1 (unknown).
            AppendUID[] appended = folder.appendUIDMessages(messagesToAdd);
            AppendUID appendUid;
            for (i = 0; i < appended.length; i++) {
                appendUid = appended[i];
                callback.messageAdded(appendUid != null ? appendUid.uid : -1, messagesMap.get(messagesToAdd[i]));
            }
        } catch (MessagingException e) {
            throw new TransportException(e);
        } finally {
            closeImapFolder(folder, false);
        }
    }

    @Override
    public void deleteMessageByGlobalId(String globalId,
                                        MailFolder fromFolder)
            throws TransportException, AuthenticationException {
        IMAPFolder imapFolder = null;
        // Only the 10 newest messages are searched. The server search is avoided, at the cost of
        // missing messages further back.
        int recentMessagesLimit = 10;
        try {
            imapFolder = openImapFolder(fromFolder, Folder.READ_WRITE);
            int total = imapFolder.getMessageCount();
            if (total < recentMessagesLimit) {
                recentMessagesLimit = total;
            }

            // For example, with 25 messages the range is 16 to 25. With 4 messages the limit drops
            // to 4 and the range is 1 to 4.
            Message[] recentMessages = imapFolder.getMessages(total - recentMessagesLimit + 1, total);
            FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.ENVELOPE);
            fetchProfile.add(FetchProfile.Item.FLAGS);
            fetchProfile.add(IMAPFolder.FetchProfileItem.HEADERS);
            fetchProfile.add(UIDFolder.FetchProfileItem.UID);
            fetchProfile.add("X-Mailer");

            imapFolder.fetch(recentMessages, fetchProfile);
            IMAPMessage messageToDelete = null;
            // The scan goes from the newest message back and stops at the first whose Message-ID
            // equals globalId exactly.
            for (int i = recentMessages.length - 1; messageToDelete == null && i >= 0; i--) {
                IMAPMessage imapMessage = (IMAPMessage) recentMessages[i];
                String messageID = imapMessage.getMessageID();
                if (messageID != null && messageID.equals(globalId)) {
                    messageToDelete = imapMessage;
                }
            }
            if (messageToDelete != null) {
                // This only marks the message. It is actually removed by the expunge on close in
                // the finally block.
                messageToDelete.setFlag(Flags.Flag.DELETED, true);
                Log.i(TAG, MessageFormat.format(
                        "Message with global id = {0} deleted from folder {1} ",
                        globalId, fromFolder.getStorageFolderPath()));
            } else {
                Log.w(TAG,
                        MessageFormat.format("Unable to delete message with global id = {0} because it cannot be located in {1} folder",
                                globalId, fromFolder.getStorageFolderPath()));
            }

        } catch (MessagingException e) {
            throw new TransportException(e);
        } finally {
            // The expunge also removes any other message in this folder that was already flagged
            // DELETED.
            closeImapFolder(imapFolder, true);
        }
    }

    @Override
    public void loadMessageContent(MailFolder mailFolder,
                                   MailBoxMessage message,
                                   MailMessagesReceiveCallback callback)
            throws TransportException {
        // Opened outside the try block so that a failed open is not followed by a close of a null
        // folder. The single message is loaded through the same retry logic as a receive pass.
        IMAPFolder imapFolder = openImapFolder(mailFolder, Folder.READ_ONLY);
        try {
            loadMessagesContent(mailFolder, imapFolder, Collections.singleton(message), callback);
        } finally {
            closeImapFolder(imapFolder, false);
        }
    }

    /**
     * Tries up to NUM_ATTEMPTS_TO_LOAD_CONTENT times to extract the bodies. After each failure it
     * closes the whole store, so the next attempt reconnects and reopens the folder read-only.
     */
    private void loadMessagesContent(MailFolder mailFolder, IMAPFolder imapFolder,
                                     Collection<MailBoxMessage> messagesToLoad,
                                     MailMessagesReceiveCallback callback)
            throws TransportException {
        MailMessagesContentExtractor contentExtractor = new MailMessagesContentExtractor(this, filesManager, callback);
        // The counter is decremented only when an attempt fails, because success leaves the loop
        // with break. A value of 0 after the loop therefore means that every attempt failed.
        byte numAttemptsLeft = NUM_ATTEMPTS_TO_LOAD_CONTENT;
        IMAPFolder callerFolder = imapFolder;
        // On failure the connection is closed and reopened on the next attempt
        for (; numAttemptsLeft > 0; numAttemptsLeft--) {
            // On the first pass the store is normally connected and the caller's folder is used.
            // After close() the store is disconnected and this branch reconnects.
            if (getService() == null || !getService().isConnected()) {
                try {
                    // An authentication failure while reconnecting is not retried. It leaves the
                    // method at once as a TransportException.
                    openFailSafe();
                    imapFolder = openImapFolder(mailFolder, Folder.READ_ONLY);
                } catch (AuthenticationException ex) {
                    throw new TransportException(ex);
                }
            }

            try {
                // A null collection means the caller leaves the choice to the callback, which
                // supplies the messages whose content is not loaded yet.
                if (messagesToLoad == null) {
                    messagesToLoad = callback.getNotLoadedMessages();
                }
                contentExtractor.extractContents(imapFolder, messagesToLoad, mailSession);
                break;
            } catch (MessagingException e) {
                Log.i(TAG, "Failed to extract content due to following error", e);
                Log.i(TAG, MessageFormat.format("Will try {0} more time(s) to extract body", numAttemptsLeft));
                // Closing the store also invalidates the open folder, which forces the reconnect
                // at the top of the next attempt.
                close();
            }
        }
        // The caller closes only its own folder, so one reopened by a retry is closed here.
        if (imapFolder != callerFolder) {
            closeImapFolder(imapFolder, false);
        }

        // For example, three failures take the counter from 3 to 0 and end here, while success on
        // the second try leaves it at 2 and returns normally.
        if (numAttemptsLeft == 0) {
            Log.i(TAG, "No attempts left. Aborting...");
            throw new TransportException("Failed to extract mail messages content");
        }
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    // Orders messages by descending UID
    private static final class UidSorter implements Comparator<Message> {

        /**
         * The folder is needed because a UID is read through the folder, not the message. UIDs are
         * already fetched before sorting.
         */
        private final IMAPFolder imapFolder;

        UidSorter(IMAPFolder uidResolver) {
            imapFolder = uidResolver;
        }

        @Override
        public int compare(Message lhs, Message rhs) {
            try {
                // Comparing the right-hand UID with the left-hand one puts higher UIDs first.
                return Long.valueOf(imapFolder.getUID(rhs))
                        .compareTo(imapFolder.getUID(lhs));
            } catch (MessagingException e) {
                // Comparator cannot throw a checked exception, so a failed UID lookup aborts
                // Arrays.sort with an unchecked wrapper.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Connects the receive loop to the callback for one local folder. It decides existing versus
     * new by UID, builds parsed messages for new ones and pushes flag changes for known ones.
     */
    private class FolderReceiveHandler implements MessageReceiveHandler {

        private final long folderId;
        private final MailMessagesReceiveCallback callback;

        public FolderReceiveHandler(long folderId, MailMessagesReceiveCallback callback) {
            this.folderId = folderId;
            this.callback = callback;
        }

        @Override
        public MailBoxMessage createNewMessage(Message message, long messageUID) {
            MailBoxMessage boxMessage;
            try {
                ParsedMailMessage newMessage = parseMessage(message, folderId, messageUID);
                boxMessage = callback.createMessage(newMessage, newMessage.getHeaders(), newMessage.getReferenceInfo());
            } catch (Exception ex) {
                callback.messageProcessError(ex, messageUID);
                boxMessage = null;
            }
            return boxMessage;
        }

        /**
         * Runs the address, header, reference and subject parsers over the message and combines
         * their results with flags, received date, size, folder id and UID into one parsed
         * message.
         */
        private ParsedMailMessage parseMessage(Message message, long folderId, long serverMessageUid) throws MessagingException {
            MailAddressParser addressParser = new MailAddressParser();
            MailHeadersParser headersParser = new MailHeadersParser();
            MailMessageReferencesParser refParser = new MailMessageReferencesParser();
            MailSubjectParser subjParser = new MailSubjectParser();
            addressParser.parse(message);
            headersParser.parse(message);
            refParser.parse(message);
            subjParser.parse(message);
            Flags messageFlags = message.getFlags();
            Headers headers = headersParser.getHeaders();
            ParsedMessageBuilder messageBuilder = new ParsedMessageBuilder();
            messageBuilder.withFrom(addressParser.getFrom());
            messageBuilder.withRecipients(addressParser.getRecipients());
            messageBuilder.withSubject(subjParser.getSubject());
            // The server's received date is used as the timestamp, not the Sent date in the
            // message headers.
            messageBuilder.withTimeStamp(message.getReceivedDate());
            messageBuilder.withStarred(messageFlags.contains(Flags.Flag.FLAGGED));
            messageBuilder.withRead(messageFlags.contains(Flags.Flag.SEEN));
            messageBuilder.withFolderId(folderId);
            messageBuilder.withUid(serverMessageUid);
            messageBuilder.withHeaders(headers);
            messageBuilder.withReferenceInfo(refParser.getReferenceInfo());
            messageBuilder.withSize(message.getSize());
            return messageBuilder.build();
        }

        @Override
        public boolean isMessageExists(long uid) {
            // The callback decides whether a UID is new. This handler only inverts that answer.
            return !callback.isNew(uid);
        }

        @Override
        public void updateMessage(Message message, long messageUID) {
            try {
                Flags messageFlags = message.getFlags();
                callback.updateMessage(messageUID,
                        messageFlags.contains(Flags.Flag.SEEN),
                        messageFlags.contains(Flags.Flag.FLAGGED)
                );
            } catch (MessagingException ex) {
                callback.messageProcessError(ex, messageUID);
            }
        }

        @Override
        public void preprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException {
            // Pre- and postprocessing are handed straight to the callback with the open folder, so
            // it can run its own batch work before and after the per-message loop.
            callback.preprocessMessages(messages, folder);
        }

        @Override
        public void postprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException {
            callback.postprocessMessages(messages, folder);
        }
    }
}
