/*
 * Gives Threader what it needs from a message: its id and references to link it, and a subject and
 * reply flag to group trees by topic. It also provides a factory for placeholders and setters
 * through which the finished tree is written back.
 */
package com.lanrinix.mail.service.background.receive.threads;

/**
 * Node of a message tree built by {@link Threader}. Input nodes are linked by next; the result
 * links children by child/next and sets each child's parent.
 */
public interface IThreadable {

    /** Own Message-Id in "&lt;...&gt;" form, or null for a placeholder. */
    String getGlobalMessageId();

    /** Ids this message refers to, oldest first; the last one is its direct parent. */
    String[] getMessageReferences();

    /**
     * Used to group top-level trees; Threader lowercases it and never groups by an empty one.
     */
    String getSimplifiedSubject();

    boolean isReply();

    /** True for a placeholder that holds no message. */
    boolean isDummy();

    /** Creates a placeholder with the given id (may be null). */
    IThreadable makeDummy(String globalMessageId);

    IThreadable getNext();

    void setNext(IThreadable next);

    void setChild(IThreadable child);

    void setParent(IThreadable parent);
}
