/*
 * Builds a JavaMail SearchTerm from a MessageFilter. The read and starred conditions that are set
 * form one flag term, joined with AND when both are set. Each text target adds its own term, and
 * all terms are then joined with OR. So a message matches if it meets the flag condition or holds
 * the text in any chosen field.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.service.MessageFilter;

import java.util.Collection;
import java.util.LinkedList;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

public class SearchByFilterTermBuilder {

    private SearchByFilterTermBuilder() {
        super();
    }

    public static SearchTerm createSearchTerm(MessageFilter filter) {
        Collection<SearchTerm> searchTerms = new LinkedList<SearchTerm>();
        FlagTerm isReadTerm = null;
        // A null isRead adds no read condition; true or false asks for SEEN to be set or cleared.
        if (filter.isRead() != null) {
            isReadTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), filter.isRead());
        }
        FlagTerm isStarredTerm = null;
        if (filter.isStarred() != null) {
            isStarredTerm = new FlagTerm(new Flags(Flags.Flag.FLAGGED), filter.isStarred());
        }

        // With both set, for example read=true and starred=false, the term matches only seen
        // messages that are not FLAGGED.
        if (isReadTerm != null && isStarredTerm != null) {
            searchTerms.add(new AndTerm(isReadTerm, isStarredTerm));
        } else if (isReadTerm != null) {
            searchTerms.add(isReadTerm);
        } else if (isStarredTerm != null) {
            searchTerms.add(isStarredTerm);
        }

        String containsText = filter.getContainsText();
        // Every target uses the same text. TO adds three recipient terms, for To, Cc and Bcc, so a
        // match in any of them counts.
        for (MessageFilter.ContainsTarget containsTarget : filter.getContainsTextTargets()) {
            switch (containsTarget) {
                case SUBJECT:
                    searchTerms.add(new SubjectTerm(containsText));
                    break;
                case FROM:
                    searchTerms.add(new FromStringTerm(containsText));
                    break;
                case TO:
                    searchTerms.add(new RecipientTerm(Message.RecipientType.TO, new SimpleAddress(
                            containsText)));
                    searchTerms.add(new RecipientTerm(Message.RecipientType.CC, new SimpleAddress(
                            containsText)));
                    searchTerms.add(new RecipientTerm(Message.RecipientType.BCC, new SimpleAddress(
                            containsText)));
                    break;
                default:
                    break;
            }
        }

        // When the filter sets no flags and no targets, the array passed to OrTerm is empty.
        return new OrTerm(searchTerms.toArray(new SearchTerm[searchTerms.size()]));
    }

    /**
     * RecipientTerm needs an Address, so SimpleAddress wraps the raw search text. toString returns
     * that text and getType returns null.
     */
    static class SimpleAddress extends Address {

        private static final long serialVersionUID = 1L;

        private final String containsText;

        public SimpleAddress(String containsText) {
            super();
            this.containsText = containsText;
        }

        @Override
        public String toString() {
            return containsText;
        }

        @Override
        public String getType() {
            return null;
        }

        /**
         * Equality and hash depend only on containsText, with null allowed, and equals also
         * requires the exact same class.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (containsText == null ? 0 : containsText.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SimpleAddress other = (SimpleAddress) obj;
            if (containsText == null) {
                if (other.containsText != null) {
                    return false;
                }
            } else if (!containsText.equals(other.containsText)) {
                return false;
            }
            return true;
        }
    }

}
