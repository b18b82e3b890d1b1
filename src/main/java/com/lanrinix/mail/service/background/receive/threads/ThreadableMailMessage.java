/*
 * Adapts a fetched IMAP message to Threader. The constructor reads its id, reference chain and
 * subject once, and Threader later writes the parent, child and next links into the instances.
 * Placeholders made by makeDummy carry no message and take their subject from their first child.
 * After threading, a thread set on a tree's top node is seen by every descendant through
 * getMailThread, and getMessageCount counts the real messages under a node.
 */
package com.lanrinix.mail.service.background.receive.threads;

import com.lanrinix.mail.model.MailThread;
import com.lanrinix.mail.service.TopicNameParser;
import com.lanrinix.mail.util.RegexUtil;
import com.sun.mail.imap.IMAPMessage;

import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;

/**
 * A received message (or a placeholder for a missing one) as a node of the thread tree.
 */
public class ThreadableMailMessage implements IThreadable {
    /**
     * A shared empty array for placeholders, which have no references.
     */
    private static final String[] NO_REFERENCES = new String[0];

    private final IMAPMessage message;
    private final long uid;
    private final String globalMessageId;
    private final String[] messageReferences;
    private final String simplifiedSubject;
    private final boolean reply;
    private ThreadableMailMessage next;
    private ThreadableMailMessage child;
    private ThreadableMailMessage parent;
    /**
     * Only needs to be set on the top of a tree; descendants read it through their parents.
     */
    private MailThread mailThread;

    /**
     * Reads Message-Id, In-Reply-To, References and the subject from the fetched headers.
     */
    public ThreadableMailMessage(IMAPMessage message, long uid) throws MessagingException {
        this.message = message;
        this.uid = uid;
        String messageId = RegexUtil.extractMessageId(message.getHeader("Message-Id", null));
        // Like MailMessageReferencesParser, a message without an id gets a random one.
        globalMessageId = messageId != null ? messageId : "<" + UUID.randomUUID().toString() + ">";
        // With a space delimiter, all References header values are joined into one string before
        // the ids are pulled out of it.
        List<String> references = RegexUtil.extractMessageIds(message.getHeader("References", " "));
        String inReplyTo = RegexUtil.extractMessageId(message.getHeader("In-Reply-To", null));
        if (inReplyTo != null) {
            // In-Reply-To names the direct parent, so it goes last.
            references.remove(inReplyTo);
            references.add(inReplyTo);
        }
        // A message that names itself would become its own ancestor, so its own id is dropped from
        // the list.
        references.remove(globalMessageId);
        messageReferences = references.toArray(new String[references.size()]);
        String subject = message.getSubject();
        // A missing subject becomes the empty string, which Threader never groups by.
        simplifiedSubject = subject == null ? "" : TopicNameParser.parseTopic(subject);
        reply = subject != null && TopicNameParser.isReply(subject);
    }

    private ThreadableMailMessage(String globalMessageId) {
        this.message = null;
        // -1 marks a placeholder as having no server uid, matching the unknown uid of
        // MailBoxMessage.
        this.uid = -1;
        this.globalMessageId = globalMessageId;
        this.messageReferences = NO_REFERENCES;
        // A null subject makes getSimplifiedSubject look at the first child instead.
        this.simplifiedSubject = null;
        this.reply = false;
    }

    /**
     * Topic for a new thread: the simplified subject of the tree's first message.
     */
    public static String buildSimplifiedSubject(ThreadableMailMessage threadRoot) {
        // For a placeholder root this is the subject of its first child, or of that child's first
        // child, and so on down.
        return threadRoot.getSimplifiedSubject();
    }

    @Override
    public String getGlobalMessageId() {
        return globalMessageId;
    }

    @Override
    public String[] getMessageReferences() {
        return messageReferences;
    }

    /**
     * A placeholder takes the subject of its first child; never null.
     */
    @Override
    public String getSimplifiedSubject() {
        if (simplifiedSubject != null) {
            return simplifiedSubject;
        }
        // Gives "" when no real message is found down the first-child chain.
        return child != null ? child.getSimplifiedSubject() : "";
    }

    @Override
    public boolean isReply() {
        return reply;
    }

    @Override
    public boolean isDummy() {
        // A node is a placeholder exactly when it holds no IMAP message, and only the private
        // constructor makes one.
        return message == null;
    }

    @Override
    public IThreadable makeDummy(String globalMessageId) {
        // The id may be null for the group placeholder Threader makes when it merges trees by
        // subject.
        return new ThreadableMailMessage(globalMessageId);
    }

    /**
     * Number of real messages in this node and all its descendants (siblings not included).
     */
    public int getMessageCount() {
        // The count covers children only, recursively. A real root with two real replies and one
        // placeholder child that holds a real message gives 1 + 2 + 0 + 1 = 4.
        int count = isDummy() ? 0 : 1;
        for (ThreadableMailMessage c = child; c != null; c = c.next) {
            count += c.getMessageCount();
        }
        return count;
    }

    public long getUid() {
        return uid;
    }

    /**
     * The thread set on this node or, if none, the one of the nearest ancestor.
     */
    public MailThread getMailThread() {
        // Walks up the tree until a node with a thread is found; it returns null when no ancestor
        // has one.
        if (mailThread == null && parent != null) {
            return parent.getMailThread();
        }
        return mailThread;
    }

    public void setMailThread(MailThread mailThread) {
        this.mailThread = mailThread;
    }

    @Override
    public ThreadableMailMessage getNext() {
        return next;
    }

    @Override
    public void setNext(IThreadable next) {
        // These casts mean a tree must be built only from ThreadableMailMessage nodes. That holds
        // when an instance of this class is the placeholder factory.
        this.next = (ThreadableMailMessage) next;
    }

    public ThreadableMailMessage getChild() {
        return child;
    }

    @Override
    public void setChild(IThreadable child) {
        this.child = (ThreadableMailMessage) child;
    }

    public ThreadableMailMessage getParent() {
        return parent;
    }

    @Override
    public void setParent(IThreadable parent) {
        this.parent = (ThreadableMailMessage) parent;
    }
}
