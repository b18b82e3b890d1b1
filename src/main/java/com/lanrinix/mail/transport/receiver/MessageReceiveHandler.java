/*
 * Hooks keyed by UID that work on JavaMail Message objects, between pre- and post-processing of a
 * folder's whole message array.
 */
package com.lanrinix.mail.transport.receiver;

import com.lanrinix.mail.model.MailBoxMessage;
import com.sun.mail.imap.IMAPFolder;

import javax.mail.Message;
import javax.mail.MessagingException;

interface MessageReceiveHandler {

    void preprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException;

    MailBoxMessage createNewMessage(Message message, long uid);

    boolean isMessageExists(long uid);

    void postprocessMessages(Message[] messages, IMAPFolder folder) throws MessagingException;

    void updateMessage(Message message, long uid);

}
