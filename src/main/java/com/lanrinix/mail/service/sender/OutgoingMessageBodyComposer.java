/*
 * Builds the text of a reply or forward from an outgoing message and its source message.
 * composeBody first gathers the source's From, Date, Subject, To and Cc values as name/value
 * pairs. It then writes them after the user's text in one of two forms: escaped HTML with the
 * source body in a blockquote, or plain text with each source line prefixed by "> ". The outgoing
 * MIME type picks the form and the send type picks the title line, and fields with empty values
 * are left out of both.
 */
package com.lanrinix.mail.service.sender;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lanrinix.mail.model.MailBoxMessage;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.model.MailRecipient;
import com.lanrinix.mail.model.MessageContactBinding;
import com.lanrinix.mail.model.MimeType;
import com.lanrinix.mail.model.OutgoingMailMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the body of a reply or forward: the user's text, a header describing the source message
 * and the quoted source body, as HTML or plain text like the source.
 */
public class OutgoingMessageBodyComposer {
    private static final String REPLY_HEADER = "-----Original Message-----";
    private static final String FORWARD_HEADER = "---------- Forwarded message ----------";
    /**
     * Captures everything between the first <body ...> tag and the last </body>, across lines and
     * in any case, because the greedy .* runs to the final closing tag.
     */
    private static final Pattern HTML_BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
    private static final String BLOCKQUOTE_START =
            "<blockquote style=\"margin:0 0 0 .8ex;border-left:1px solid #ccc;padding-left:1ex\">";

    private final Resources resources;

    public OutgoingMessageBodyComposer(Resources resources) {
        this.resources = resources;
    }

    public String composeBody(OutgoingMailMessage message) {
        MailBoxMessage source = message.getSourceMessage();
        // getSourceMessage() must not be null, since it is dereferenced at once. A null user text
        // or source body counts as empty.
        String text = message.getBody() == null ? "" : message.getBody();
        String sourceBody = source.getBody() == null ? "" : source.getBody();

        List<String[]> fields = new ArrayList<String[]>();
        fields.add(new String[]{"From", formatContact(source.getFrom())});
        if (source.getTimestamp() != null) {
            // The locale of the resources' current configuration formats the date. A null
            // timestamp drops the Date field entirely.
            fields.add(new String[]{"Date", DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT,
                    resources.getConfiguration().locale).format(source.getTimestamp())});
        }
        fields.add(new String[]{"Subject", source.getSubject() == null ? "" : source.getSubject()});
        fields.add(new String[]{"To", formatRecipients(source, MessageContactBinding.TO)});
        fields.add(new String[]{"Cc", formatRecipients(source, MessageContactBinding.CC)});
        String title = message.getSendType() == OutgoingMailMessage.SendType.FORWARD ? FORWARD_HEADER : REPLY_HEADER;

        StringBuilder body = new StringBuilder();
        if (message.getMimeType() == MimeType.TEXT_HTML) {
            // The user's text and the field values are HTML-escaped, and the user's newlines
            // become <br>, so typed markup shows as literal text. The source body is inserted
            // without escaping, and only the part inside its body tags is used when they are
            // present.
            body.append(TextUtils.htmlEncode(text).replace("\n", "<br>\n")).append("<br>\n<br>\n<div>")
                    .append(title);
            for (String[] field : fields) {
                if (field[1].length() > 0) {
                    body.append("<br>\n<b>").append(field[0]).append(":</b> ").append(TextUtils.htmlEncode(field[1]));
                }
            }
            Matcher bodyMatcher = HTML_BODY.matcher(sourceBody);
            body.append("</div><br>\n").append(BLOCKQUOTE_START)
                    .append(bodyMatcher.find() ? bodyMatcher.group(1) : sourceBody).append("</blockquote>");
        } else {
            body.append(text).append("\n\n").append(title).append('\n');
            for (String[] field : fields) {
                if (field[1].length() > 0) {
                    body.append(field[0]).append(": ").append(field[1]).append('\n');
                }
            }
            body.append('\n');
            if (sourceBody.length() > 0) {
                // The limit -1 keeps trailing empty strings, so blank lines survive quoting as a
                // bare "> ". Both CRLF and LF line ends are split.
                for (String line : sourceBody.split("\r?\n", -1)) {
                    body.append("> ").append(line).append('\n');
                }
            }
        }
        return body.toString();
    }

    private static String formatContact(MailContact contact) {
        if (contact == null) {
            return "";
        }
        // With no personal name the bare address is used; otherwise the result has the form Name
        // <address>.
        return contact.getPersonal() == null || contact.getPersonal().length() == 0 ? contact.getEmailAddress()
                : contact.getPersonal() + " <" + contact.getEmailAddress() + ">";
    }

    private static String formatRecipients(MailBoxMessage source, MessageContactBinding binding) {
        // Joins every recipient with the matching binding, in list order and separated by ", ". A
        // null list or no match gives an empty string, which composeBody then omits.
        StringBuilder result = new StringBuilder();
        if (source.getRecipients() != null) {
            for (MailRecipient recipient : source.getRecipients()) {
                if (recipient.getBindingType() == binding) {
                    result.append(result.length() > 0 ? ", " : "").append(formatContact(recipient));
                }
            }
        }
        return result.toString();
    }
}
