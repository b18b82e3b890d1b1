/*
 * Strips reply and forward markers from mail subjects to get a thread topic, and tells whether a
 * subject reads as a reply.
 */
package com.lanrinix.mail.service;

import java.util.regex.Pattern;

public class TopicNameParser {

    private static final Pattern CLEAN_SUBJECT_MARKUP_PATTERN =
            Pattern.compile("([\\[\\(] *)?\\b([Ff][Ww][Dd]?|[Rr][Ee]) *([-:;)\\]][ :;\\])-]*|$)|\\]+");

    private static final Pattern IS_REPLY_PATTERN = Pattern.compile("[Rr][Ee] *[:;].*");

    private TopicNameParser() {
        /*no instance*/
    }

    /**
     * Example: "Re: [Fwd: Hello]" loses "Re: ", "[Fwd: " and the trailing "]", leaving "Hello";
     * "Return" stays, since "Re" must be followed by punctuation or the end.
     */
    public static String parseTopic(String messageSubject) {
        return CLEAN_SUBJECT_MARKUP_PATTERN.matcher(messageSubject).replaceAll("").trim();
    }

    public static boolean isReply(String messageSubject) {
        return IS_REPLY_PATTERN.matcher(messageSubject.trim()).matches();
    }
}
