/*
 * Keeps a message's subject, empty when there is none, with its first bracketed tag removed.
 */
package com.lanrinix.mail.transport.receiver;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MailSubjectParser implements MailMessageParser {

    private String subject;

    @Override
    public void parse(Message mailMessage) throws MessagingException {
        String messageSubject = mailMessage.getSubject();
        // The greedy pattern spans from the first "[=" to the last "=]", so "[=a=] Hi [=b=]"
        // becomes "".
        this.subject = messageSubject == null ? "" : messageSubject.replaceFirst("\\[=.*=\\]", "");

    }

    public String getSubject() {
        return subject;
    }

}
