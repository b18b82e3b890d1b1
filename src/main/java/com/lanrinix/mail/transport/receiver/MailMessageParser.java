/*
 * Common contract of the headers, references and subject parsers.
 */
package com.lanrinix.mail.transport.receiver;

import javax.mail.Message;
import javax.mail.MessagingException;

interface MailMessageParser {

    void parse(Message mailMessage) throws MessagingException;
}
