/*
 * Keeps only the Message-Id, References and In-Reply-To headers of a message and gathers them in
 * one Headers object, which getHeaders returns. Reusing an instance adds the next message's
 * headers to the same object.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.Headers;

import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;

class MailHeadersParser implements MailMessageParser {

    /**
     * Case-insensitive ordering lets a header named "MESSAGE-ID" or "message-id" match the
     * "Message-Id" entry.
     */
    private static final Set<String> STORABLE_HEADERS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    private final Headers headers = new Headers();

    static {
        STORABLE_HEADERS.add("Message-Id");
        STORABLE_HEADERS.add("References");
        STORABLE_HEADERS.add("In-Reply-To");
    }

    public MailHeadersParser() {
        super();
    }

    @Override
    public void parse(Message mailMessage) throws MessagingException {
        final Enumeration<Header> allHeaders = mailMessage.getAllHeaders();
        while (allHeaders.hasMoreElements()) {
            final Header header = allHeaders.nextElement();
            if (STORABLE_HEADERS.contains(header.getName())) {
                headers.addHeader(header.getName(), header.getValue());
            }
        }
    }

    public Headers getHeaders() {
        return headers;
    }
}
