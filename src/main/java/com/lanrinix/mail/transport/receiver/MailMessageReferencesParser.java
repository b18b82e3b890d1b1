/*
 * Builds the thread-reference list for one message and keeps it in one ThreadMessageReferenceInfo,
 * read back through getReferenceInfo. The message's own id goes in first, then In-Reply-To, then
 * each id found in References.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.ThreadMessageReferenceInfo;
import com.lanrinix.mail.util.RegexUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MailMessageReferencesParser implements MailMessageParser {

    private static final String DUMMY_ID_FORMAT = "<{0}>";

    private final ThreadMessageReferenceInfo referenceInfo = new ThreadMessageReferenceInfo();

    @Override
    public void parse(Message mailMessage) throws MessagingException {
        final MimeMessage mimeMessage = (MimeMessage) mailMessage;
        // With a null delimiter getHeader gives only the first Message-Id header's value. When no
        // id can be extracted, DUMMY_ID_FORMAT wraps a random UUID as "<" + uuid + ">", so the
        // list still starts with an id for this message.
        String globalId = RegexUtil.extractMessageId(mimeMessage.getHeader("Message-Id", null));
        if (globalId == null) {
            globalId = MessageFormat.format(DUMMY_ID_FORMAT, UUID.randomUUID().toString());
        }
        referenceInfo.addReference(globalId);

        final String replyTo = RegexUtil.extractMessageId(mimeMessage.getHeader("In-Reply-To", null));
        if (replyTo != null) {
            referenceInfo.addReference(replyTo);
        }

        // A space delimiter joins several References headers into one string before the ids are
        // split out.
        final List<String> references = RegexUtil.extractMessageIds(mimeMessage.getHeader("References", " "));
        if (references != null) {
            for (String reference : references) {
                referenceInfo.addReference(reference);
            }
        }

    }

    public ThreadMessageReferenceInfo getReferenceInfo() {
        return referenceInfo;
    }

}
