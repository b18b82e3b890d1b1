/*
 * A checked exception for mail messaging failures. Its four constructors pass an optional message
 * and cause straight to Exception, and SendMailException extends it for failed sends.
 */
package com.lanrinix.mail.service.exception;

/**
 * Exception thrown by MailMessageService to encapsulate javax.mail's MessagingException.
 *
 */
public class MailMessagingException extends Exception {

    public MailMessagingException() {
    }

    public MailMessagingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MailMessagingException(String detailMessage) {
        super(detailMessage);
    }

    public MailMessagingException(Throwable throwable) {
        super(throwable);
    }
}
