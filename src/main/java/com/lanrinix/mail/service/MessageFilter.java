/*
 * A mutable holder for message search criteria. It carries a folder id, optional starred and read
 * flags, a text to match, and the fields that text is matched against. Every setter stores the
 * value as given, and toString prints all five criteria.
 */
package com.lanrinix.mail.service;

import java.util.HashSet;
import java.util.Set;

public class MessageFilter {

    /**
     * Starts at -1 until a folder is set.
     */
    private long folderId = -1;
    /**
     * Boxed, so it stays null until set, as does isRead.
     */
    private Boolean isStarred;
    private Boolean isRead;
    private String containsText;

    /**
     * Starts as an empty set. The setter replaces it with the caller's set reference, which may be
     * null.
     */
    private Set<ContainsTarget> containsTextTargets = new HashSet();

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public Boolean isStarred() {
        return isStarred;
    }

    public void setStarred(Boolean isStarred) {
        this.isStarred = isStarred;
    }

    public Boolean isRead() {
        return isRead;
    }

    public void setRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public String getContainsText() {
        return containsText;
    }

    public void setContainsText(String containsText) {
        this.containsText = containsText;
    }

    public void setContainsTextTargets(Set<ContainsTarget> containsTextTargets) {
        this.containsTextTargets = containsTextTargets;
    }

    public Set<ContainsTarget> getContainsTextTargets() {
        return containsTextTargets;
    }

    @Override
    public String toString() {
        // The set is printed through its own toString, so element order follows HashSet iteration.
        final StringBuilder builder = new StringBuilder();
        builder.append("MessageFilter [folderId=").append(folderId).append(", isStarred=").append(isStarred)
                .append(", isRead=").append(isRead).append(", containsText=").append(containsText)
                .append(", containsTextTargets=").append(containsTextTargets).append("]");
        return builder.toString();
    }

    /**
     * Enum representing possible containsText methods.
     */
    public static enum ContainsTarget {
        TO, FROM, SUBJECT
    }
}
