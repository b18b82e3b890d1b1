/*
 * Keeps the local database of one folder in step with the server during a sync pass and groups new
 * messages into threads. For inbox and sent folders, preprocessMessages threads the new UIDs in
 * the batch, reuses or creates a MailThread for each root, and records each UID's thread in
 * uid2Thread, which createMessage reads later. The caller seeds absentUids through
 * setExistsingMessages. Every UID that reaches updateMessage or messageProcessError is removed
 * from it, and postprocessMessages drops whatever remains. So setExistsingMessages must run before
 * processing, and preprocessMessages must run before createMessage.
 */
package com.lanrinix.mail.service.background.service;

import com.lanrinix.mail.model.Headers;
import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailFolder;
import com.lanrinix.mail.model.MailThread;
import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.service.MailMessagesService;
import com.lanrinix.mail.service.MailThreadsService;
import com.lanrinix.mail.service.background.receive.threads.IThreadable;
import com.lanrinix.mail.service.background.receive.threads.ThreadableMailMessage;
import com.lanrinix.mail.service.background.receive.threads.Threader;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MailSyncDbCallback extends MailReceiveDbCallback {
    private final static String TAG = MailSyncDbCallback.class.getSimpleName();

    /**
     * UIDs known locally that have not yet been seen in this pass; whatever is left at
     * postprocessing is dropped.
     */
    private final Set<Long> absentUids = new HashSet<Long>();
    private final MailFolder folder;
    private final MailThreadsService threadsService;

    /**
     * UID to thread map filled by buildThreadMapping. UIDs that were never threaded have no entry.
     */
    private final Map<Long, MailThread> uid2Thread = new HashMap<Long, MailThread>();

    /**
     * @param messagesService Database service for Mail Messages
     * @param threadsService  Database service for Mail Threads
     * @param folder          Mail folder, which is going to be synchronized
     */
    public MailSyncDbCallback(MailMessagesService messagesService, MailThreadsService threadsService, MailFolder folder) {
        super(messagesService, folder.getId());
        this.threadsService = threadsService;
        this.folder = folder;
    }

    @Override
    public void preprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException {
        // Other folder kinds skip threading, so uid2Thread stays empty and createMessage sets a
        // null thread.
        if (this.folder.getKind() == MailFolder.Kind.INBOX || this.folder.getKind() == MailFolder.Kind.SENT) {
            ThreadableMailMessage root = null;
            for (Message message : messages) {
                long uid = folder.getUID(message);
                // Only UIDs that isNew accepts are threaded; already stored messages keep their
                // thread.
                if (isNew(uid)) {
                    ThreadableMailMessage newRoot = new ThreadableMailMessage((IMAPMessage) message, uid);
                    // Prepends, so the chain is in reverse order of the array: messages A, B, C
                    // give C→B→A.
                    newRoot.setNext(root);
                    root = newRoot;
                }

            }
            // root is null when the batch has no new UIDs, and doThreadingMessages then does
            // nothing.
            doThreadingMessages(root);
        }
    }

    private void doThreadingMessages(ThreadableMailMessage root) {
        if (root != null) {
            Threader threader = new Threader();
            ThreadableMailMessage threadedRoot = (ThreadableMailMessage) threader.thread(root);
            ThreadableMailMessage m = threadedRoot;
            while (m != null) {
                ThreadableMailMessage nextMessage = m.getNext();
                // Only top-level nodes of the threader's result start a thread; their children are
                // reached through the subtree.
                if (m.getParent() == null) {
                    // The sibling link is saved first and then cut, because detectExistingThread
                    // and buildThreadMapping follow getNext. Without the cut they would walk into
                    // every later root too.
                    m.setNext(null);
                    int messageCount = m.getMessageCount();
                    MailThread detectedThread = detectExistingThread(m);
                    if (detectedThread == null) {
                        detectedThread = createNewThread(m);
                    }
                    m.setMailThread(detectedThread);
                    // The thread is persisted after its count is updated, so a newly created
                    // thread is saved with the count for this batch applied.
                    threadsService.updateThreadCount(detectedThread, folder, messageCount);
                    threadsService.persist(detectedThread);
                    buildThreadMapping(m);
                }
                m = nextMessage;
            }
        }
    }

    /**
     * Depth-first walk: siblings through getNext, and children by recursion. Because the root's
     * next link was cleared, it covers exactly one root's tree.
     */
    private void buildThreadMapping(ThreadableMailMessage threadRoot) {
        ThreadableMailMessage m = threadRoot;
        while (m != null) {
            uid2Thread.put(m.getUid(), m.getMailThread());
            if (m.getChild() != null) {
                buildThreadMapping(m.getChild());
            }
            m = m.getNext();
        }
    }

    /**
     * Searches the root chain and its descendants for a stored thread. A thread id greater than
     * zero counts as a match. The loop does not stop at a match, so a later sibling's lookup
     * replaces an earlier result.
     */
    private MailThread detectExistingThread(ThreadableMailMessage threadableMessage) {
        MailThread existingThread = null;
        ThreadableMailMessage m = threadableMessage;
        while (m != null) {
            // first let's check globalMessageID, references and subject

            long existingThreadId = messagesService.getThreadId(folder.getAccountId(),
                    m.getGlobalMessageId(), m.getMessageReferences(),
                    m.getSimplifiedSubject());
            if (existingThreadId > 0) {
                existingThread = threadsService.find(existingThreadId);
            }

            // if nothing helps to find an existing thread let's check the child level
            if (existingThread == null && m.getChild() != null) {
                // The child level is searched only while no thread has been found at this level.
                existingThread = detectExistingThread(m.getChild());
            }

            m = m.getNext();
        }

        return existingThread;
    }

    @Override
    public void updateMessage(long messageUid, boolean isRead, boolean isStarred) {
        super.updateMessage(messageUid, isRead, isStarred);
        // Seeing the UID on the server removes it from the drop set; the super call runs first.
        absentUids.remove(messageUid);
    }

    /**
     * Drop message from the local database
     *
     * @param uid Unique identifier of a message
     */
    protected void dropMessage(long uid) {
        // folderId is the inherited id of this folder, passed up from the constructor.
        messagesService.drop(folderId, uid);
    }

    @Override
    public MailBoxMessage createMessage(MailBoxMessage messageData, Headers headers, ThreadMessageReferenceInfo parentRefInfo) {
        // Yields null for UIDs that were not threaded, so the message is stored without a thread.
        MailThread messageThread = uid2Thread.get(messageData.getUid());
        messageData.setMailThread(messageThread);
        return super.createMessage(messageData, headers, parentRefInfo);
    }

    @Override
    public void postprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException {
        // Super postprocessing runs first; the remaining absent UIDs are dropped afterwards.
        super.postprocessMessages(messages, folder);

        // Remove messages, which don't exist in the server
        for (Long nonExistingEntryServerId : absentUids) {
            // Dynamic dispatch: in MailSyncClientCallbackAdapter this also notifies the client of
            // each drop.
            dropMessage(nonExistingEntryServerId);
        }
        // Cleared so that a reused callback does not drop the same UIDs again.
        absentUids.clear();
    }

    @Override
    public void messageProcessError(Exception ex, long messageUID) {
        super.messageProcessError(ex, messageUID);
        // A message that failed to process was still reported by the server, so it is kept rather
        // than dropped.
        absentUids.remove(messageUID);
    }

    public final void setExistsingMessages(List<Long> existingMessagesIds) {
        // Set semantics collapse duplicate ids.
        absentUids.addAll(existingMessagesIds);
    }

    private MailThread createNewThread(IThreadable threadableMessage) {
        MailThread newThread = new MailThread();
        newThread.setAccountId(folder.getAccountId());
        newThread.setTopic(ThreadableMailMessage.buildSimplifiedSubject((ThreadableMailMessage) threadableMessage));
        // Starts at zero; doThreadingMessages then applies the batch count through
        // updateThreadCount.
        newThread.setMessageCount(0);
        return newThread;
    }
}
